// SatelliteView and GOESView call these once the page has loaded.
var images = [];
var current = 0;
var timer = null;

// Loops the images baseUrl + name for each name of the array, e.g.
// loadsatellite('https://host/img/', ["1.jpg","2.jpg"]); the last frame is held a little longer.
function loadsatellite(baseUrl, names) {
    stop();
    images = [];
    for (var i = 0; i < names.length; i++) {
        var image = new Image();
        image.src = baseUrl + names[i];
        images.push(image.src);
    }
    current = 0;
    document.getElementById('message').style.display = 'none';
    show();
}

function show() {
    if (images.length == 0) return;
    document.getElementById('frame').src = images[current];
    var delay = (current == images.length - 1) ? 1500 : 500;
    current = (current + 1) % images.length;
    timer = setTimeout(show, delay);
}

function stop() {
    if (timer != null) clearTimeout(timer);
    timer = null;
}

// Shows one image, or the page itself when the url is not an image.
function loadstatic(url) {
    stop();
    if (/\.(jpg|jpeg|gif|png)$/i.test(url)) {
        document.getElementById('message').style.display = 'none';
        document.getElementById('frame').src = url;
    } else {
        window.location.href = url;
    }
}
