/*
 * MRAID bridge put in the creative's head by MRDCreativeView. The creative calls window.mraid;
 * its commands reach the SDK as mraid:// URLs, one at a time: the next is sent when the SDK
 * answers with window.mrdbridge.nativeCallComplete. The SDK's events come in through
 * window.mrdbridge. The SDK reads this file with its line breaks dropped: every statement ends
 * with a semicolon and only block comments are used.
 */
(function () {
    var state = 'loading';
    var placementType = 'inline';
    var viewable = false;
    var screenSize = { width: 0, height: 0 };
    var expandProperties = { width: -1, height: -1, useCustomClose: false, lockOrientation: false };
    var listeners = {};
    var queue = [];
    var waiting = false;

    function fire(event, args) {
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            list[i].apply(null, args);
        }
    }

    function nativeCall(url) {
        if (waiting) {
            queue.push(url);
        } else {
            waiting = true;
            window.location = url;
        }
    }

    var bridge = window.mrdbridge = {};

    bridge.fireReadyEvent = function () {
        fire('ready', []);
    };

    bridge.nativeCallComplete = function (command) {
        waiting = false;
        if (queue.length > 0) {
            nativeCall(queue.shift());
        }
    };

    bridge.fireErrorEvent = function (message, action) {
        fire('error', [message, action]);
    };

    bridge.fireChangeEvent = function (properties) {
        if (properties.placementType !== undefined) {
            placementType = properties.placementType;
        }
        if (properties.screenSize !== undefined) {
            screenSize = properties.screenSize;
        }
        if (properties.state !== undefined && properties.state !== state) {
            state = properties.state;
            fire('stateChange', [state]);
        }
        if (properties.viewable !== undefined && (String(properties.viewable) === 'true') !== viewable) {
            viewable = !viewable;
            fire('viewableChange', [viewable]);
        }
    };

    var mraid = window.mraid = {};

    mraid.addEventListener = function (event, listener) {
        (listeners[event] = listeners[event] || []).push(listener);
    };

    mraid.removeEventListener = function (event, listener) {
        var list = listeners[event] || [];
        for (var i = list.length - 1; i >= 0; i--) {
            if (listener === undefined || list[i] === listener) {
                list.splice(i, 1);
            }
        }
    };

    mraid.getState = function () {
        return state;
    };

    mraid.isViewable = function () {
        return viewable;
    };

    mraid.getPlacementType = function () {
        return placementType;
    };

    mraid.getScreenSize = function () {
        return screenSize;
    };

    mraid.getExpandProperties = function () {
        var copy = {};
        for (var key in expandProperties) {
            copy[key] = expandProperties[key];
        }
        return copy;
    };

    mraid.setExpandProperties = function (properties) {
        for (var key in expandProperties) {
            if (properties[key] !== undefined) {
                expandProperties[key] = properties[key];
            }
        }
    };

    mraid.open = function (url) {
        nativeCall('mraid://open?url=' + encodeURIComponent(url));
    };

    mraid.expand = function () {
        nativeCall('mraid://expand?w=' + expandProperties.width + '&h=' + expandProperties.height
            + '&shouldUseCustomClose=' + expandProperties.useCustomClose
            + '&lockOrientation=' + expandProperties.lockOrientation);
    };

    mraid.close = function () {
        nativeCall('mraid://close');
    };

    mraid.useCustomClose = function (useCustomClose) {
        expandProperties.useCustomClose = useCustomClose;
        nativeCall('mraid://usecustomclose?shouldUseCustomClose=' + useCustomClose);
    };
})();
