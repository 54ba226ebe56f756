// Stand-in for the host platform's upload listener (kd.bos): a file uploaded into an attachment panel,
// or onto an image (upload), or removed.
package kd.bos.form.control.events;

public interface UploadListener {

    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }

    default void afterRemove(UploadEvent evt) {
    }
}
