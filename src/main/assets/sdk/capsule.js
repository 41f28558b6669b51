// Page side of the CapsuleBridge protocol: capsule.call(api, params) answers through __nativeCallback
// ({id, ok, data, errMsg, ...}); capsule.on(channel, fn) receives the app's events ({channel, data}).
(function () {
  if (window.capsule) return;
  var pending = {}, listeners = {}, seq = 0;
  window.capsule = {
    call: function (api, params) {
      var id = String(++seq);
      return new Promise(function (resolve, reject) {
        pending[id] = { resolve: resolve, reject: reject };
        CapsuleBridge.invoke(api, JSON.stringify(params || {}), id);
      });
    },
    on: function (channel, fn) {
      (listeners[channel] = listeners[channel] || []).push(fn);
    },
    __nativeCallback: function (message) {
      if (message.channel) {
        (listeners[message.channel] || []).forEach(function (fn) { fn(message.data); });
        return;
      }
      var waiting = pending[message.id];
      if (!waiting) return;
      delete pending[message.id];
      if (message.ok) waiting.resolve(message.data); else waiting.reject(message);
    }
  };
})();
