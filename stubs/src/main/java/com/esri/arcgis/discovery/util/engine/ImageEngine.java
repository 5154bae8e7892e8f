package com.esri.arcgis.discovery.util.engine;
final class ImageEngine { static Object answer(Engine.Req q) { return null; } }
