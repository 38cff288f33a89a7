// Part of the server stand-in for the app's backend, which can't be had: the photo and signature endpoints.
package stub.server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * ServerApiProfilePhoto: profile photo and consent signature uploads (multipart, with the token in
 * an explicit Authorization header and {"userid":…} in the "data" part), and get_photo. The photo
 * is also served at /photos/<userid>.png (the Photo_link).
 */
final class PhotoApi {
    private final StubServer s;

    PhotoApi(StubServer s) {
        this.s = s;
        s.api("/api/upload_photo_form", true, this::uploadPhoto);
        s.api("/api/upload_sign_form", true, this::uploadSignature);
        s.api("/api/get_photo", true, this::getPhoto);
        s.page("/photos/", this::photoFile);
    }

    /** The photo, in part "file" or part "files". */
    private Object uploadPhoto(Req r) {
        Req.Part file = r.parts.get("file");
        if (file == null) file = r.parts.get("files");
        if (file == null || file.bytes.length == 0) return Json.err(400, "no photo file part");
        r.user.photo = file.bytes;
        r.user.photoName = file.fileName;
        r.user.photoType = file.contentType == null ? "image/png" : file.contentType;
        return Json.reply(200, "photo stored (" + file.bytes.length + " bytes)");
    }

    /** Part "file" = the signature SVG. */
    private Object uploadSignature(Req r) {
        Req.Part file = r.parts.get("file");
        if (file == null || file.bytes.length == 0) return Json.err(400, "no signature file part");
        String svg = new String(file.bytes, StandardCharsets.UTF_8);
        if (!svg.contains("<svg")) return Json.err(400, "signature is not SVG");
        r.user.signatureSvg = svg;
        return Json.ok();
    }

    /** → Photo_link, photo64. */
    private Object getPhoto(Req r) {
        if (r.user.photo == null) return Json.err(404, "no photo");
        JsonObject o = Json.ok();
        o.addProperty("Photo_link", r.origin() + "/photos/" + r.user.id + ".png");
        o.addProperty("photo64", Base64.getEncoder().encodeToString(r.user.photo));
        return o;
    }

    private Object photoFile(Req r) {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        User u = s.accounts.byId(name.endsWith(".png") ? name.substring(0, name.length() - 4) : name);
        if (u == null || u.photo == null) return StubServer.Reply.text(404, "no such photo");
        return new StubServer.Reply(200, u.photoType, u.photo);
    }
}
