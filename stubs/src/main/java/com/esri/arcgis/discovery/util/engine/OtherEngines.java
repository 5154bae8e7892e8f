package com.esri.arcgis.discovery.util.engine;
final class OtherEngines { static Object answer(Engine.Req q) { return null; } }
