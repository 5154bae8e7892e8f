package com.esri.arcgis.rest.handler;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.rest.handler.vectortileserver.VectorTile;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes the binary files of the sample site's caches (folder Cached): tile images, compact bundles, vector tiles,
 * glyphs and sprites, 3D tiles content, scene node resources and globe tiles. Their JSON files are in the sample site.
 * Run: {@code java -cp target/classes:target/test-classes com.esri.arcgis.rest.handler.SampleCaches [siteDir]}.
 */
public class SampleCaches {

  public static void main(String[] args) throws IOException {
    write(args.length > 0 ? new File(args[0]) : new File("stubs/src/main/resources/site"));
  }

  private static boolean written;

  /** Writes the caches into the site the app reads, once a run. */
  public static synchronized void ensure() throws IOException {
    if (!written)
      write(SiteManager.getSiteDirectory());
    written = true;
  }

  public static void write(File site) throws IOException {
    File cache = new File(site, "directories/arcgiscache");
    // maps in Web Mercator, levels 0-2, level 2 partly cached: Cached_Tiles in compact (version 2) bundles with a blank
    // tile beside, Cached_World (map "Layers") in compact (version 1) bundles in bucket "tiles" of the object store
    for (int l = 0; l <= 2; l++) {
      int level = l;
      bundle(new File(cache, "Cached_Tiles/tile/L0" + level), 128, level, (r, c) -> level < 2 || r < 2 ? image("png", level + "/" + r + "/" + c) : null);
      bundle(new File(site, "objectstore/tiles/Cached_World/Layers/_alllayers/L0" + level), 128, level, (r, c) -> level < 2 || c < 2 ? image("png", "World " + level + "/" + r + "/" + c) : null);
    }
    put(new File(cache, "Cached_Tiles/_alllayers/blank.png"), image("png", null));
    // image: exploded JPEG tiles in WGS 84 (level 1 misses row 1, column 3); a blank tile beside
    File img = new File(cache, "Cached/Imagery_ImageServer");
    for (int level = 0; level <= 1; level++)
      for (int r = 0; r < 1 << level; r++)
        for (int c = 0; c < 2 << level; c++)
          if (!(level == 1 && r == 1 && c == 3))
            put(new File(img, String.format("tile/L%02d/R%08x/C%08x.jpg", level, r, c)), image("jpg", level + "/" + r + "/" + c));
    put(new File(img, "_alllayers/blank.jpg"), image("jpg", null));
    // vector tiles: gzipped tiles of levels 0-1 in compact (version 2) bundles, a glyph range, a sprite image
    File vt = new File(cache, "VectorCache/Cached/Streets/VectorTileServer");
    for (int l = 0; l <= 1; l++) {
      int level = l;
      bundle(new File(vt, "tile/L0" + level), 128, level, (r, c) -> gzip(vectorTile(level, r, c)));
    }
    put(new File(vt, "resources/fonts/Arial Regular/0-255.pbf"), glyphs("Arial Regular", "0-255"));
    BufferedImage dot = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
    dot.createGraphics().fillOval(0, 0, 8, 8);
    ByteArrayOutputStream sprite = new ByteArrayOutputStream();
    ImageIO.write(dot, "png", sprite);
    put(new File(vt, "resources/sprites/sprite.png"), sprite.toByteArray());
    // 3D tiles: the two glTF contents the tileset names
    for (int i = 0; i < 2; i++)
      put(new File(cache, "Cached/Terrain/3DTilesServer/content/" + i + ".glb"), glb(i + 1));
    // scene: one layer with a root node and a node with geometry, a node page, statistics of field 1, in the layer's folder
    File scene = new File(cache, "Cached_Buildings/SceneServer");
    put(new File(scene, "3dSceneLayer.json.gz"), gzip(("{\"id\":0,\"name\":\"Buildings\",\"layerType\":\"3DObject\","
        + "\"spatialReference\":{\"wkid\":4326},\"store\":{\"version\":\"1.9\",\"profile\":\"meshpyramids\",\"rootNode\":\"./nodes/root\"},"
        + "\"nodePages\":{\"nodesPerPage\":64,\"lodSelectionMetricType\":\"maxScreenThresholdSQ\"}}").getBytes()));
    put(new File(scene, "nodes/root/3dNodeIndexDocument.json.gz"), gzip("{\"id\":\"root\",\"level\":0,\"children\":[{\"id\":\"0\",\"href\":\"../0\"}]}".getBytes()));
    put(new File(scene, "nodes/0/3dNodeIndexDocument.json.gz"), gzip("{\"id\":\"0\",\"level\":1,\"parentNode\":{\"id\":\"root\",\"href\":\"../root\"},\"geometryData\":[{\"href\":\"./geometries/0\"}]}".getBytes()));
    put(new File(scene, "nodes/0/geometries/0.bin.gz"), gzip(new byte[] { 3, 0, 0, 0, 1, 0, 0, 0 }));
    put(new File(scene, "statistics/f_1.json.gz"), gzip("{\"stats\":{\"min\":3,\"max\":42,\"count\":2}}".getBytes()));
    put(new File(scene, "nodepages/0.json.gz"), gzip("{\"nodes\":[{\"index\":0,\"children\":[1]},{\"index\":1,\"mesh\":{\"geometry\":{\"resource\":0}}}]}".getBytes()));
    // the same scene layer in bucket "scenes" of the object store
    try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(scene.toPath())) {
      for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files.filter(Files::isRegularFile)::iterator)
        put(new File(site, "objectstore/scenes/Buildings/" + scene.toPath().relativize(f)), Files.readAllBytes(f));
    }
    // globe: exploded PNG tiles of face 0, levels 0-1, in the layer's folder
    for (int level = 0; level <= 1; level++)
      for (int r = 0; r < 1 << level; r++)
        for (int c = 0; c < 1 << level; c++)
          put(new File(cache, String.format("Cached_Globe/Imagery/T0/L%02d/R%08x/C%08x.png", level, r, c)), image("png", "globe " + level + "/" + r + "/" + c));
  }

  interface TileBytes {
    byte[] at(int row, int col) throws IOException;
  }

  /** A 256 x 256 tile that names its level/row/col (a plain grey tile for null). */
  static byte[] image(String format, String label) throws IOException {
    BufferedImage im = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = im.createGraphics();
    g.setColor(label == null ? Color.LIGHT_GRAY : new Color(0x8fb3d9));
    g.fillRect(0, 0, 256, 256);
    if (label != null) {
      g.setColor(Color.DARK_GRAY);
      g.drawRect(0, 0, 255, 255);
      g.drawString(label, 110, 128);
    }
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(im, format, out);
    return out.toByteArray();
  }

  /**
   * The packet at row 0, column 0 of a level of a compact cache (all the level's tiles), in the layout the project's
   * CompactTileReaderFileBased reads: R0000C0000.bundlx (16-byte header, a 5-byte little-endian offset a tile, column by
   * column) and .bundle (at each offset a 4-byte little-endian length, then the tile). A null tile is left out.
   */
  static void bundle(File levelDir, int packet, int level, TileBytes tiles) throws IOException {
    levelDir.mkdirs();
    File prefix = new File(levelDir, "R0000C0000");
    try (RandomAccessFile index = new RandomAccessFile(prefix + ".bundlx", "rw");
        RandomAccessFile data = new RandomAccessFile(prefix + ".bundle", "rw")) {
      index.setLength(0);
      data.setLength(0);
      index.setLength(16 + 5L * packet * packet);
      data.write(new byte[16]);
      for (int r = 0; r < 1 << level; r++)
        for (int c = 0; c < 1 << level; c++) {
          byte[] tile = tiles.at(r, c);
          if (tile == null)
            continue;
          long offset = data.getFilePointer();
          index.seek(16 + 5L * (packet * c + r));
          for (int i = 0; i < 5; i++)
            index.write((int) (offset >>> (8 * i)));
          int n = tile.length;
          data.write(new byte[] { (byte) n, (byte) (n >>> 8), (byte) (n >>> 16), (byte) (n >>> 24) });
          data.write(tile);
        }
    }
  }

  /**
   * A vector tile (extent 4096) with layer "land" (a square over the middle of the tile) and layer "cities" (a point at
   * each quarter), each feature named after the tile.
   */
  static byte[] vectorTile(int level, int row, int col) {
    String name = level + "/" + row + "/" + col;
    VectorTile.tile.value v = VectorTile.tile.value.newBuilder().setStringValue(name).build();
    // commands: MoveTo(1) x y, LineTo(3) dx dy ..., ClosePath; parameters zig-zag encoded
    VectorTile.tile.feature land = VectorTile.tile.feature.newBuilder().setId(1).addTags(0).addTags(0)
        .setType(VectorTile.tile.GeomType.Polygon)
        .addAllGeometry(java.util.List.of(9, zz(1024), zz(1024), 26, zz(2048), 0, 0, zz(2048), zz(-2048), 0, 15)).build();
    VectorTile.tile.layer.Builder cities = VectorTile.tile.layer.newBuilder().setVersion(2).setName("cities").setExtent(4096).addKeys("name").addValues(v);
    int id = 1;
    for (int x : new int[] { 1024, 3072 })
      for (int y : new int[] { 1024, 3072 })
        cities.addFeatures(VectorTile.tile.feature.newBuilder().setId(id++).addTags(0).addTags(0).setType(VectorTile.tile.GeomType.Point)
            .addAllGeometry(java.util.List.of(9, zz(x), zz(y))));
    return VectorTile.tile.newBuilder()
        .addLayers(VectorTile.tile.layer.newBuilder().setVersion(2).setName("land").setExtent(4096).addKeys("name").addValues(v).addFeatures(land))
        .addLayers(cities).build().toByteArray();
  }

  static int zz(int n) {
    return (n << 1) ^ (n >> 31);
  }

  /** A glyph range in its protobuf form (glyphs { stacks { name = 1; range = 2 } } ), with no glyph bitmaps. */
  static byte[] glyphs(String font, String range) {
    ByteArrayOutputStream stack = new ByteArrayOutputStream();
    for (String[] f : new String[][] { { "\n", font }, { "\u0012", range } }) {
      stack.write(f[0].charAt(0));
      stack.write(f[1].length());
      stack.writeBytes(f[1].getBytes());
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0x0a);
    out.write(stack.size());
    out.writeBytes(stack.toByteArray());
    return out.toByteArray();
  }

  /** A binary glTF holding only its JSON chunk (an asset with n empty nodes). */
  static byte[] glb(int n) {
    StringBuilder json = new StringBuilder("{\"asset\":{\"version\":\"2.0\"},\"nodes\":[");
    for (int i = 0; i < n; i++)
      json.append(i > 0 ? ",{}" : "{}");
    json.append("]}");
    while (json.length() % 4 != 0)
      json.append(' ');
    java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(20 + json.length()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    b.putInt(0x46546C67).putInt(2).putInt(20 + json.length()).putInt(json.length()).putInt(0x4E4F534A).put(json.toString().getBytes());
    return b.array();
  }

  static byte[] gzip(byte[] b) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (GZIPOutputStream z = new GZIPOutputStream(out)) {
      z.write(b);
    }
    return out.toByteArray();
  }

  static void put(File f, byte[] b) throws IOException {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), b);
  }
}
