/*
 * Serves a browsable tree of mobile content under the content path: root folders, the folders in a
 * root folder, the items in a folder, a single item, and an item's info XML, data and thumbnail.
 * Every handler reads from the static store held by MobileResource, checks each path segment
 * against what the store returns, and throws UnsupportedUriException when a name is not found. A
 * view is rendered by putting the result, a title and breadcrumbs on the JspObject and handing a
 * JSP path to buildResponse, together with an entity tag. Any exception is put on the same
 * JspObject and returned through buildErrorResponse. For JSON or PJSON requests the segment
 * allItems returns a listing from getAllItems instead of a view.
 */
package com.esri.mcs.resources;

import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;
import com.esri.commons.web.rest.UnsupportedUriException;
import com.esri.commons.web.rest.resources.BaseResource;
import com.esri.commons.web.rest.resources.RootResource;
import com.esri.mcs.data.ContentStore;
import com.esri.mcs.data.Folder;
import com.esri.mcs.data.Folders;
import com.esri.mcs.data.Item;
import com.esri.mcs.data.ItemFolders;
import com.esri.mcs.data.Items;
import com.esri.mcs.data.RootFolder;
import com.esri.mcs.data.RootFolderInfo;
import com.esri.mcs.data.RootFolders;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

@Path("content")
public class ContentResource extends RootResource {

    /**
     * Each handler sets this from the base context before doing anything else, and the catch
     * blocks read it to carry the exception to the error view; getAllItems assigns it again.
     */
    private JspObject jspObject = null;

    @GET
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.TEXT_HTML, MediaType.TEXT_PLAIN})
    public Response getRootFolders() {
        try {
            jspObject = baseContext.getJspObject();

            RootFolders rootFolders = MobileResource.CONTENT_STORE.getRootFolders();
            if (rootFolders == null) {
                throw new UnsupportedUriException("Folders does not exist.", null, (String[]) null);
            }
            // The tag hashes the data together with the token and the token cookie, so the same
            // folders seen under different tokens get different tags.
            EntityTag eTag = new EntityTag(BaseResource.getHashCode(rootFolders, baseContext.getToken(), baseContext.getTokenAsCookie()));
            jspObject.setObject(rootFolders);
            return buildResponse(eTag, new URI("/www/mcs-content/view-root-folders.jsp"), jspObject).build();
        } catch (Exception ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    @GET
    @Path("{root-folder}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.TEXT_HTML, MediaType.TEXT_PLAIN})
    public Response getFoldersInRootFolder(@PathParam("root-folder") String rootFolderName, @QueryParam("type") String rootFolderDesc) {
        try {
            jspObject = baseContext.getJspObject();

            // allItems is only special for JSON or PJSON; for any other format it falls through
            // and must name a real root folder like any other segment.
            if (rootFolderName.equals("allItems")
                    && (baseContext.getFormat().equals(Format.PJSON) || baseContext.getFormat().equals(Format.JSON))) {
                // No root folder is passed here, so getAllItems uses the type query value if it is
                // set and otherwise lists every root folder.
                return getAllItems(null, rootFolderDesc);
            }
            RootFolders rootFolders = MobileResource.CONTENT_STORE.getRootFolders();
            // Membership is tested with a RootFolder built from the path name, so the check relies
            // on how RootFolder compares for equality.
            if (rootFolders == null || !rootFolders.contains(new RootFolder(rootFolderName))) {
                throw new UnsupportedUriException("Folder \"" + rootFolderName + "\" is not a valid.", null, (String[]) null);
            }

            // A root-level folder has no parent; the root name fills both name arguments and
            // serves as the key for the store lookup.
            Folder parentFolder = new Folder(null, rootFolderName, rootFolderName);

            // getFoldersDetails never returns null, so the hash below always has an object to work
            // on.
            Folders folders = getFoldersDetails(parentFolder);

            EntityTag eTag = new EntityTag(BaseResource.getHashCode(folders, baseContext.getToken(), baseContext.getTokenAsCookie()));

            jspObject.getResources().put("titlebar", rootFolderName);
            // Breadcrumbs map a link path to its label, e.g. context /mcs and root maps give
            // /mcs/content/maps labelled maps.
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + "/" + "content" + "/" + rootFolderName, rootFolderName);

            jspObject.setObject(folders);

            return buildResponse(eTag, new URI("/www/mcs-content/view-folders.jsp"), jspObject).build();

        } catch (Exception ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    @GET
    @Path("{root-folder}/{folder}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.TEXT_HTML, MediaType.TEXT_PLAIN})
    public Response getItemsInFolder(@PathParam("root-folder") String rootFolderName, @PathParam("folder") String folderName) {
        try {
            jspObject = baseContext.getJspObject();

            RootFolders rootFolders = MobileResource.CONTENT_STORE.getRootFolders();
            RootFolder rootFolder = new RootFolder(rootFolderName);
            if (rootFolders == null || !rootFolders.contains(rootFolder)) {
                throw new UnsupportedUriException("Folder \"" + rootFolderName + "\" is not a valid.", null, (String[]) null);
            }

            // This check comes after the root folder is validated, so /content/x/allItems still
            // fails if x is not a root folder.
            if (folderName.equals("allItems")
                    && (baseContext.getFormat().equals(Format.PJSON) || baseContext.getFormat().equals(Format.JSON))) {
                // The type is passed as null so getAllItems takes its rootFolder branch.
                return getAllItems(rootFolder, null);
            }

            jspObject.getResources().put("titlebar", rootFolderName);
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + "/" + "content" + "/" + rootFolderName, rootFolderName);

            Folder parentFolder = new Folder(null, rootFolderName, rootFolderName);
            // The Folders wrapper may hold a null list when the store had nothing, which is why
            // the null test below is needed.
            List<Folder> folders = getFoldersDetails(parentFolder).getFolders();

            // tmpFolder is only a probe for contains and indexOf; the stored instance with its
            // full details is fetched from the list afterwards.
            Folder tmpFolder = new Folder(parentFolder, folderName, folderName);
            if (folders == null || !folders.contains(tmpFolder)) {
                throw new UnsupportedUriException("Folder \"" + tmpFolder.getName() + "\" is not a valid folder under \""
                        + tmpFolder.getParentFolder().getName() + "\".", null, (String[]) null);
            }

            // This replaces the root title set above, while the breadcrumbs gain a second entry
            // for the folder.
            jspObject.getResources().put("titlebar", folderName);
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + "/" + "content" + "/"
                    + rootFolderName + "/" + folderName, folderName);

            Folder folder = folders.get(folders.indexOf(tmpFolder));
            Items items = getItemsDetails(folder, httpServletRequest.getContextPath());

            // Unlike the other views, the tag here is built from the int hash of the items rather
            // than from the object itself.
            EntityTag eTag = new EntityTag(BaseResource.getHashCode(items.hashCode(), baseContext.getToken(), baseContext.getTokenAsCookie()));
            jspObject.setObject(items);
            return buildResponse(eTag, new URI("/www/mcs-content/view-items.jsp"), jspObject).build();
        } catch (Exception ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    @GET
    @Path("{root-folder}/{folder}/items/{item-uuid}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.TEXT_HTML, MediaType.TEXT_PLAIN})
    public Response getItem(@PathParam("root-folder") String rootFolderName, @PathParam("folder") String folderName,
            @PathParam("item-uuid") String itemUUID) {
        try {
            jspObject = baseContext.getJspObject();

            RootFolders rootFolders = MobileResource.CONTENT_STORE.getRootFolders();
            RootFolder rootFolder = new RootFolder(rootFolderName);
            if (rootFolders == null || !rootFolders.contains(rootFolder)) {
                throw new UnsupportedUriException("Folder \"" + rootFolderName + "\" is not a valid.", null, (String[]) null);
            }

            jspObject.getResources().put("titlebar", rootFolderName);
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + "/" + "content" + "/" + rootFolderName, rootFolderName);

            Folder parentFolder = new Folder(null, rootFolderName, rootFolderName);
            List<Folder> folders = getFoldersDetails(parentFolder).getFolders();

            Folder tmpFolder = new Folder(parentFolder, folderName, folderName);
            if (folders == null || !folders.contains(tmpFolder)) {
                throw new UnsupportedUriException("Folder \"" + tmpFolder.getName() + "\" is not a valid folder under \""
                        + tmpFolder.getParentFolder().getName() + "\".", null, (String[]) null);
            }

            jspObject.getResources().put("titlebar", folderName);
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + "/" + "content" + "/" + rootFolderName + "/"
                    + folderName, folderName);

            Folder folder = folders.get(folders.indexOf(tmpFolder));
            // The same null-tolerant lookups as getItemsInFolder; getItems may still be null,
            // which the check below handles.
            List<Item> tmpItems = getItemsDetails(folder, httpServletRequest.getContextPath()).getItems();

            // An Item built from the UUID alone is used as a probe, so matching depends on Item
            // equality.
            Item tmpItem = new Item(itemUUID);
            if (tmpItems == null || !tmpItems.contains(tmpItem)) {
                throw new UnsupportedUriException("Item not found under \"" + folder.getName() + "\" folder.", null, (String[]) null);
            }
            Item item = tmpItems.get(tmpItems.indexOf(tmpItem));

            // The list is cut down to the single matched item so the Items used for the tag cover
            // only this item within its folder.
            tmpItems.clear();
            tmpItems.add(item);
            // This Items object only feeds the entity tag; the page receives the item itself.
            Items items = new Items(folder, tmpItems);
            EntityTag eTag = new EntityTag(BaseResource.getHashCode(items.hashCode(), baseContext.getToken(), baseContext.getTokenAsCookie()));

            jspObject.getResources().put("titlebar", item.getContentFileName());
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()
                    + "/" + "content" + "/" + rootFolderName + "/" + folderName + "/" + "items" + "/" + item.getId(), item.getContentFileName());

            jspObject.setObject(item);
            return buildResponse(eTag, new URI("/www/mcs-content/view-item.jsp"), jspObject).build();

        } catch (Exception ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Looks an item up by UUID in the store directly, without any folder in the path, so no folder
     * validation takes place.
     */
    @GET
    @Path("items/{item-uuid}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.TEXT_HTML, MediaType.TEXT_PLAIN})
    public Response getItemLink(@PathParam("item-uuid") String itemUUID) {
        try {
            jspObject = baseContext.getJspObject();

            Item item = MobileResource.CONTENT_STORE.getItem(itemUUID, httpServletRequest.getContextPath());
            if (item == null) {
                throw new UnsupportedUriException("Item(\"" + itemUUID + "\") not found.", null, (String[]) null);
            }
            // Item views hash customHashCode rather than hashCode, alongside the token values.
            EntityTag eTag = new EntityTag(BaseResource.getHashCode(item.customHashCode(), baseContext.getToken(), baseContext.getTokenAsCookie()));

            jspObject.getResources().put("titlebar", item.getContentFileName());
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + "/" + "content" + "/"
                    + "items" + "/" + item.getId(), item.getContentFileName());

            jspObject.setObject(item);
            return buildResponse(eTag, new URI("/www/mcs-content/view-item-link.jsp"), jspObject).build();

        } catch (Exception ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    @GET
    @Path("items/{item-uuid}/info/iteminfoxml")
    @Produces(MediaType.APPLICATION_XML)
    public Response getItemInfoXML(@PathParam("item-uuid") String itemUUID) {
        // A missing item yields 204 No Content here rather than the error view.
        try {

            jspObject = baseContext.getJspObject();

            Item item = MobileResource.CONTENT_STORE.getItem(itemUUID, httpServletRequest.getContextPath());

            if (item != null) {
                EntityTag eTag = new EntityTag(BaseResource.getHashCode(item.customHashCode(), baseContext.getToken(), baseContext.getTokenAsCookie()));

                // The XML is not produced now; the store writes it only when the runtime writes
                // the response body, after this method has returned.
                return buildStreamResponse(eTag, writeItemInfoXmlOutput(MobileResource.CONTENT_STORE, item), MediaType.TEXT_XML_TYPE).build();
            } else {
                return Response.noContent().build();
            }

        } catch (Exception ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * The store and item are captured by the anonymous StreamingOutput; IOExceptions thrown during
     * the write happen outside the handler's try block and so bypass buildErrorResponse.
     */
    private StreamingOutput writeItemInfoXmlOutput(final ContentStore store, final Item item) {
        return new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                store.writeItemInfoXml(item, output);
            }
        };
    }

    @GET
    @Path("items/{item-uuid}/data")
    @Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.TEXT_PLAIN})
    public Response downloadData(@PathParam("item-uuid") String itemUUID) {
        try {

            jspObject = baseContext.getJspObject();

            Item item = MobileResource.CONTENT_STORE.getItem(itemUUID, httpServletRequest.getContextPath());

            if (item != null) {
                EntityTag eTag = new EntityTag(BaseResource.getHashCode(item.customHashCode(), baseContext.getToken(), baseContext.getTokenAsCookie()));
                // Items of the TEXT package type are sent as text/plain and every other type as an
                // octet stream; the content file name is passed along with either.
                if (item.getPackageType().equals(Item.PackageType.TEXT)) {
                    return downloadData(eTag, writeItemDataOutput(MobileResource.CONTENT_STORE, item), item.getContentFileName(), MediaType.TEXT_PLAIN_TYPE).build();
                } else {
                    return downloadData(eTag, writeItemDataOutput(MobileResource.CONTENT_STORE, item), item.getContentFileName(), MediaType.APPLICATION_OCTET_STREAM_TYPE).build();
                }
            } else {
                return Response.noContent().build();
            }
        } catch (Exception ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Defers reading the item's data to response-writing time, in the same way as the info XML
     * writer.
     */
    private StreamingOutput writeItemDataOutput(final ContentStore store, final Item item) {
        return new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                store.writeItemData(item, output);
            }
        };
    }

    @GET
    @Path("items/{item-uuid}/info/thumbnail/{thumbnail-file-name}")
    public Response thumbnailData(@PathParam("item-uuid") String itemUUID) {
        try {
            jspObject = baseContext.getJspObject();

            Item item = MobileResource.CONTENT_STORE.getItem(itemUUID, httpServletRequest.getContextPath());

            if (item != null) {
                File thumbnailFile = item.getThumbnailFile();

                // A missing item, a missing file or a path that is a directory all end in 204 No
                // Content.
                if (thumbnailFile != null && thumbnailFile.exists() && thumbnailFile.isFile()) {
                    // For a thumbnail stored as thumb.png, the text after the last dot is png,
                    // giving the media type image/png.
                    String path = thumbnailFile.getAbsolutePath();
                    // Image subtype is taken from the file extension
                    MediaType mediaType = new MediaType("image", path.substring(path.lastIndexOf('.') + 1));
                    EntityTag eTag = new EntityTag(BaseResource.getHashCode(item.customHashCode(), baseContext.getToken(), baseContext.getTokenAsCookie()));
                    return buildStreamResponse(eTag, writeItemThumbnailImageOutput(MobileResource.CONTENT_STORE, item), mediaType).build();
                }
            }
            return Response.noContent().build();

        } catch (Exception ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    private StreamingOutput writeItemThumbnailImageOutput(final ContentStore store, final Item item) {
        return new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                store.writeItemThumbnailImage(item, output);
            }
        };
    }

    /**
     * The type description wins over rootFolder when it is non-blank; a description that
     * RootFolderInfo cannot resolve leaves the result empty instead of falling back to rootFolder
     * or to all root folders.
     */
    private Response getAllItems(RootFolder rootFolder, String rootFolderDesc) throws Exception {

        jspObject = baseContext.getJspObject();

        ItemFolders allItems = new ItemFolders();
        if (!WebUtil.isBlank(rootFolderDesc)) {
            RootFolder lRootFolder = RootFolderInfo.getRootFolder(rootFolderDesc);
            if (lRootFolder != null) {
                allItems = MobileResource.CONTENT_STORE.getItemsInRootFolder(lRootFolder, httpServletRequest.getContextPath());
            }
        } else if (rootFolder != null) {
            allItems = MobileResource.CONTENT_STORE.getItemsInRootFolder(rootFolder, httpServletRequest.getContextPath());
        } else {
            allItems = MobileResource.CONTENT_STORE.getItemsInRootFolders(httpServletRequest.getContextPath());
        }

        // A null store result becomes an empty ItemFolders so the hash and the view always get an
        // object.
        if (allItems == null) {
            allItems = new ItemFolders();
        }

        // This tag uses only the hash of the result, without the token values the other handlers
        // add.
        EntityTag eTag = new EntityTag(Integer.toString(allItems.hashCode()));

        jspObject.setObject(allItems);

        // "/" stands in for the JSP path that the view handlers pass to buildResponse.
        return buildResponse(eTag, new URI("/"), jspObject).build();
    }

    /**
     * Replaces a null store result with a Folders holding a null list, so callers can always call
     * getFolders but must null-check the list it returns.
     */
    private static Folders getFoldersDetails(final Folder parentFolder) {
        Folders folders = MobileResource.CONTENT_STORE.getFolders(parentFolder);
        if (folders == null) {
            return new Folders(parentFolder, null);
        }
        return folders;
    }

    /**
     * Same pattern for items: the wrapper is never null, although its item list may be.
     */
    private static Items getItemsDetails(final Folder folder, final String contextPath) {
        Items items = MobileResource.CONTENT_STORE.getItems(folder, contextPath);
        if (items == null) {
            return new Items(folder, null);
        }
        return items;
    }

}
