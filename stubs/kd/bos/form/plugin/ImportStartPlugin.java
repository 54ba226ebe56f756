// Stand-in for the host platform's import start page plug-in base (kd.bos): a page the user uploads a
// file on and starts an import from; it listens to the upload.
package kd.bos.form.plugin;

import kd.bos.form.control.events.UploadListener;

public class ImportStartPlugin extends AbstractFormPlugin implements UploadListener {
}
