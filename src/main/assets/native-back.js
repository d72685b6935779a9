(function () {
  try {
    if (typeof window.lordazaBack === 'function' && window.lordazaBack() === true) return 'handled';
    var dialog = document.querySelector('dialog[open]');
    if (dialog) { dialog.close(); return 'handled'; }
    var path = location.pathname.replace(/\/+$/, '');
    return path === '' || path === '/tv' || path === '/__lordaza/offline' ? 'root' : 'history';
  } catch (error) {
    return 'history';
  }
})()
