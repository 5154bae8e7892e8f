// Stand-in for the site uploads manager: items in the UPLOADS server directory (com.esri.arcgis.discovery.admin.uploads.UploadsManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin.uploads;



import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import java.io.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;

public class UploadsManager {
    private final ConfigStore store;
    public UploadsManager(ConfigStore store) { this.store = store; }

    private File root() throws AdminException {
        ServerDirectory[] d = store.getAllServerDirs(ServerDirectoryType.UPLOADS);
        if (d.length == 0) throw new AdminException("No uploads directory is configured.");
        return new File(d[0].getDirectoryPath());
    }
    private File itemDir(String itemId) throws AdminException {
        if (itemId == null || !itemId.matches("[A-Za-z0-9-]+")) throw new AdminException("Invalid item ID '" + itemId + "'.");
        return new File(root(), itemId);
    }
    private void save(Item item) throws AdminException { ConfigStore.writeJson(new File(itemDir(item.getItemID()), "item.json"), item.store()); }

    public Item getItem(String itemId) throws AdminException {
        org.json.JSONObject j = ConfigStore.readJson(new File(itemDir(itemId), "item.json"));
        return j == null ? null : Item.fromJSON(j);
    }
    private static String newId() { return "i" + UUID.randomUUID().toString().replace("-", ""); }
    private static void checkName(String name) throws AdminException {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..")) throw new AdminException("Invalid item name '" + name + "'.");
    }

    /** Stores a whole file as a committed item; answers its ID. */
    public String uploadServiceItem(Item item, String folder, String service, String type, InputStream in, String localPath) throws AdminException {
        checkName(item.getItemName());
        String id = newId();
        item.setItemID(id); item.setService(folder, service, type); item.setCommitted(true);
        File dir = itemDir(id); dir.mkdirs();
        File f = new File(dir, item.getItemName());
        try { Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING); } catch (IOException e) { throw new AdminException("Could not store the upload.", e); }
        item.setSize(f.length()); item.setPathOnServer(f.getAbsolutePath());
        save(item);
        return id;
    }
    /** Registers an item that receives parts later; answers its ID. */
    public String registerServiceItem(String itemName, String folder, String service, String type, String description) throws AdminException {
        checkName(itemName);
        Item item = new Item();
        item.setItemID(newId()); item.setItemName(itemName); item.setDescription(description); item.setDate(System.currentTimeMillis());
        item.setService(folder, service, type); item.setCommitted(false);
        new File(itemDir(item.getItemID()), "parts").mkdirs();
        save(item);
        return item.getItemID();
    }
    public void uploadPart(String itemId, InputStream in, String partId, boolean overwrite, String localPath) throws AdminException {
        Item item = getItem(itemId);
        if (item == null) throw new AdminException("Item '" + itemId + "' does not exist.");
        if (item.isCommitted()) throw new AdminException("Item '" + itemId + "' is already committed.");
        if (partId == null || !partId.matches("\\d+")) throw new AdminException("Invalid part ID '" + partId + "'.");
        File p = new File(itemDir(itemId), "parts/" + partId);
        if (p.exists() && !overwrite) throw new AdminException("Part " + partId + " already exists.");
        try { Files.copy(in, p.toPath(), StandardCopyOption.REPLACE_EXISTING); } catch (IOException e) { throw new AdminException("Could not store the part.", e); }
    }
    public String[] listItemParts(String itemId) throws AdminException {
        String[] p = new File(itemDir(itemId), "parts").list();
        if (p == null) return new String[0];
        Arrays.sort(p, Comparator.comparingInt(Integer::parseInt));
        return p;
    }
    /** Joins the parts (all, or those listed, in that order) into the item's file; checks an MD5 checksum when given. */
    public void commitItem(String itemId, String[] parts, String checkSum) throws AdminException {
        Item item = getItem(itemId);
        if (item == null) throw new AdminException("Item '" + itemId + "' does not exist.");
        String[] order = parts == null ? listItemParts(itemId) : parts;
        File out = new File(itemDir(itemId), item.getItemName());
        try (OutputStream os = new FileOutputStream(out)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (String p : order) {
                byte[] b = Files.readAllBytes(new File(itemDir(itemId), "parts/" + p.trim()).toPath());
                md.update(b); os.write(b);
            }
            if (checkSum != null && !checkSum.isEmpty()) {
                StringBuilder h = new StringBuilder(); for (byte x : md.digest()) h.append(String.format("%02x", x));
                if (!h.toString().equalsIgnoreCase(checkSum.trim())) { out.delete(); throw new AdminException("The checksum does not match."); }
            }
        } catch (AdminException e) { throw e; } catch (Exception e) { throw new AdminException("Could not commit item '" + itemId + "'.", e); }
        item.setCommitted(true); item.setSize(out.length()); item.setPathOnServer(out.getAbsolutePath());
        save(item);
    }
    public void deleteItem(String itemId, String folder, String service, String type) throws AdminException {
        Item item = getItem(itemId);
        if (item == null) throw new AdminException("Item '" + itemId + "' does not exist.");
        try (java.util.stream.Stream<Path> w = Files.walk(itemDir(itemId).toPath())) {
            w.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) { throw new AdminException("Could not delete item '" + itemId + "'.", e); }
    }
    public void deleteItems(List<String> itemIds, String folder, String service, String type) throws AdminException {
        for (String id : itemIds) deleteItem(id, folder, service, type);
    }
}
