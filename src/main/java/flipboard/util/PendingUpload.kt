package flipboard.util

/**
 * An image waiting to be uploaded: the URL the server reserved for it ([reservedUrl]) and the
 * local file to send ([filePath], a resized copy; null when resizing failed).
 */
class PendingUpload(val reservedUrl: String?, val filePath: String?)
