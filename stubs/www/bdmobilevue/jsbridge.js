// Page side of the newtouch JS bridge stand-in (stubs/java/newtouch/jsbridge/BridgeWebView.java).
// window.WebViewJavascriptBridge: registerHandler(name, fn(data, respond)), callHandler(name, data, fn(answer)).
// Messages to native go through window.NewtouchBridge.send(json) when the app added it, else
// through a newtouchbridge://<encodeURIComponent(json)> navigation the app's WebViewClient catches.
(function () {
  if (window.WebViewJavascriptBridge) {
    return;
  }
  var handlers = {};
  var callbacks = {};
  var uniqueId = 1;

  function post(message) {
    var json = JSON.stringify(message);
    if (window.NewtouchBridge && window.NewtouchBridge.send) {
      window.NewtouchBridge.send(json);
      return;
    }
    var frame = document.createElement('iframe');
    frame.style.display = 'none';
    frame.src = 'newtouchbridge://' + encodeURIComponent(json);
    document.documentElement.appendChild(frame);
    setTimeout(function () { frame.parentNode.removeChild(frame); }, 0);
  }

  function asString(data) {
    if (data === undefined || data === null) {
      return '';
    }
    return typeof data === 'string' ? data : JSON.stringify(data);
  }

  window.WebViewJavascriptBridge = {
    registerHandler: function (name, fn) {
      handlers[name] = fn;
    },
    callHandler: function (name, data, fn) {
      var message = { handlerName: name, data: asString(data) };
      if (fn) {
        message.callbackId = 'cb_' + (uniqueId++) + '_' + Date.now();
        callbacks[message.callbackId] = fn;
      }
      post(message);
    },
    // native code calls this with a JSON string
    _handleMessageFromNative: function (json) {
      var message = JSON.parse(json);
      if (message.responseId) {
        var fn = callbacks[message.responseId];
        delete callbacks[message.responseId];
        if (fn) {
          fn(message.responseData);
        }
        return;
      }
      var respond = function (answer) {
        if (message.callbackId) {
          post({ responseId: message.callbackId, responseData: asString(answer) });
        }
      };
      var handler = handlers[message.handlerName];
      if (handler) {
        handler(message.data, respond);
      }
    }
  };
  var ready = document.createEvent('Events');
  ready.initEvent('WebViewJavascriptBridgeReady', false, false);
  document.dispatchEvent(ready);
})();
