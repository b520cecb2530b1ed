package ai.garvevel.maps.regionaloffline.client
