// Gives service pages the app's calls through the LordazaDevice bridge: alerts on or off and
// their state, voice search and an app update check. Answers arrive as the bridge's replies.
(function () {
  var bridge = window.LordazaDevice;
  if (!bridge) return;
  var waiting = [];
  bridge.onmessage = function (event) {
    var state = JSON.parse(event.data);
    window.lordaza.state = state;
    (waiting.shift() || function () {})(state);
    document.dispatchEvent(new CustomEvent('lordaza:alerts', { detail: state }));
  };
  function send(command) {
    return new Promise(function (resolve) { waiting.push(resolve); bridge.postMessage(JSON.stringify(command)); });
  }
  function toast(text) {
    var note = document.createElement('div');
    note.className = 'lordaza-device-toast';
    note.textContent = text;
    document.body.appendChild(note);
    setTimeout(function () { note.remove(); }, 3000);
  }
  window.lordaza = {
    state: null,
    alerts: function (enabled) { return send({ action: 'alerts', enabled: !!enabled }); },
    alertsState: function () { return send({ action: 'state' }); },
    voiceSearch: function () { return send({ action: 'voiceSearch' }); },
    requestAppUpdate: function () { return send({ action: 'requestAppUpdate' }); }
  };
  window.addEventListener('lordaza:permission', function () {
    window.lordaza.alertsState().then(function (state) {
      toast(state.alerts ? 'اعلان‌ها روشن شد.' : 'اعلان‌ها خاموش است.');
    });
  });
  var style = document.createElement('link');
  style.rel = 'stylesheet';
  style.href = '/__lordaza/device.css';
  document.head.appendChild(style);
  window.lordaza.alertsState();
})();
