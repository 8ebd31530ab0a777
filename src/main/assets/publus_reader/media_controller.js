// Injected by BookPageView into each EPUB content document, after
// "var _PUBLUS_READER = {}; _PUBLUS_READER.externalPlayerMedia = [...];".
// Audio and video that play inside the page report {"type": "internal-play"} to the reader, so
// that it can pause them (pauseInternalMedia) when the page or file changes. Media kinds listed in
// externalPlayerMedia are not played inline.
(function () {
  var reader = window._PUBLUS_READER || {};
  var external = reader.externalPlayerMedia || [];

  function post(message) {
    window.postMessage(JSON.stringify(message), '*');
  }

  reader.pauseInternalMedia = function () {
    var media = document.querySelectorAll('audio, video');
    for (var i = 0; i < media.length; i++) {
      media[i].pause();
    }
  };

  document.addEventListener('play', function (event) {
    var element = event.target;
    var kind = element.tagName ? element.tagName.toLowerCase() : '';
    if (external.indexOf(kind) >= 0) {
      element.pause();
      post({type: 'external-play', media: kind, src: element.currentSrc || element.src || ''});
      return;
    }
    post({type: 'internal-play'});
  }, true);

  window._PUBLUS_READER = reader;
})();
