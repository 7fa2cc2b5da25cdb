// Shared script of the map pages: a placeholder map (no map art, no network) with one place
// marker and a "my location" marker, joined to the app through the bridge `andromomap`.
// Each page sets PAGE = {title, place: {name, lat, lng}} before loading this script.

// The placeholder map covers Angola; a point is placed by its share of these bounds.
var BOUNDS = {north: -4.4, south: -18.1, west: 11.6, east: 24.1};
var activeInfoWindow = null;

function placeOnMap(element, lat, lng) {
    var x = (lng - BOUNDS.west) / (BOUNDS.east - BOUNDS.west);
    var y = (BOUNDS.north - lat) / (BOUNDS.north - BOUNDS.south);
    element.style.left = (Math.min(Math.max(x, 0), 1) * 100) + '%';
    element.style.top = (Math.min(Math.max(y, 0), 1) * 100) + '%';
}

function closeActiveInfoWindow() {
    if (activeInfoWindow) {
        activeInfoWindow.style.display = 'none';
        activeInfoWindow = null;
    }
}

function openInfoWindow() {
    closeActiveInfoWindow();
    var info = document.getElementById('info');
    var place = PAGE.place;
    document.getElementById('navigate').style.display =
        andromomap.isNavigationAppAvailable(place.lat, place.lng) ? 'inline-block' : 'none';
    info.style.display = 'block';
    activeInfoWindow = info;
}

function hideMyLocation() {
    document.getElementById('myLocation').style.display = 'none';
}

function refreshCurrentLocationMarker(recenter) {
    var marker = document.getElementById('myLocation');
    if (!andromomap.isLocationAvailable()) {
        hideMyLocation();
        return;
    }
    placeOnMap(marker, andromomap.getLatitude(), andromomap.getLongitude());
    marker.style.display = 'block';
    if (recenter) {
        marker.scrollIntoView({block: 'center', inline: 'center'});
    }
}

window.addEventListener('load', function () {
    var place = PAGE.place;
    document.title = PAGE.title;
    document.body.innerHTML = '<h1 id="title"></h1><div id="map">' +
        '<div id="place" class="marker"></div><div id="myLocation" class="marker"></div>' +
        '<button id="locate">My location</button><div id="info"><b id="placeName"></b> ' +
        '<button id="navigate">Navigate</button> <button id="closeInfo">Close</button></div></div>';
    document.getElementById('title').textContent = PAGE.title;
    document.getElementById('placeName').textContent = place.name;
    placeOnMap(document.getElementById('place'), place.lat, place.lng);
    document.getElementById('place').onclick = openInfoWindow;
    document.getElementById('closeInfo').onclick = closeActiveInfoWindow;
    document.getElementById('navigate').onclick = function () {
        andromomap.navigateToLocation(place.lat, place.lng);
    };
    document.getElementById('locate').onclick = function () {
        andromomap.refreshCurrentLocation();
    };
    refreshCurrentLocationMarker(false);
});

document.addEventListener('visibilitychange', function () {
    if (document.hidden) {
        andromomap.stopLocationRequest();
    }
});
