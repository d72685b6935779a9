// Plays an opened offline reservation: each playlist's parts come from /__lordaza/parts/, and
// the position goes back to the LordazaDownloads bridge every ten seconds.
window.LordazaMedia = {
  play: function (video, prefix, playlists, send) {
    var text = playlists.video || playlists[Object.keys(playlists)[0]];
    var url = URL.createObjectURL(new Blob([text], { type: 'application/vnd.apple.mpegurl' }));
    if (window.Hls && window.Hls.isSupported()) {
      var hls = new window.Hls();
      hls.loadSource(url);
      hls.attachMedia(video);
    } else {
      video.src = url;
    }
    var last = 0;
    video.addEventListener('timeupdate', function () {
      if (Math.abs(video.currentTime - last) < 10) return;
      last = video.currentTime;
      send({ action: 'position', prefix: prefix, position: video.currentTime });
    });
    video.play();
  }
};
