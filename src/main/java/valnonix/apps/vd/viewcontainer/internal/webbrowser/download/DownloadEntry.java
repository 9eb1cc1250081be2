package valnonix.apps.vd.viewcontainer.internal.webbrowser.download;

import valnonix.apps.libcommon.objects.ObjectUtils;
import valnonix.apps.libcommon.playlist.model.MasterPlaylist;
import valnonix.apps.vd.util.UrlUtils;

/**
 * Information about downloadable remote content
 */
public final class DownloadEntry {
    /**
     * Remote file url
     */
    public String url;
    /**
     * Display file name, derived from the url
     */
    public String fileName;
    /**
     * Playlist metadata, null for a direct link
     */
    public MasterPlaylist metadata;
    /**
     * Remote file size
     */
    public long size;
    /**
     * Whether the download url is recommended
     */
    public boolean recommended;

    /**
     * A null metadata value marks a direct link.
     */
    public DownloadEntry(String url, boolean isRecommended) {
        this(url, null, isRecommended);
    }

    public DownloadEntry(String url, MasterPlaylist metadata, boolean isRecommended) {
        // The file name is derived from the url once, so a later change to url does not update it.
        this.fileName = UrlUtils.resolveFileName(url);
        this.url = url;
        this.metadata = metadata;
        this.size = 0;
        this.recommended = isRecommended;
    }

    public boolean isDirectLink() {
        // Direct link and playlist are decided only by whether metadata is null, so exactly one is true.
        return metadata == null;
    }

    public boolean isPlaylist() {
        return metadata != null;
    }

    public boolean isSameUrl(String url) {
        return ObjectUtils.equalsNullSafe(this.url, url);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (isPlaylist()) {
            sb.append("name: ");
            sb.append(fileName);
            sb.append(", url: ");
            sb.append(url);
            sb.append(", isRecommended: ");
            sb.append(recommended);
            // The playlist form prints the M3U8 marker instead of a size.
            sb.append(", isM3U8");
        } else {
            sb.append("name: ");
            sb.append(fileName);
            sb.append(", url: ");
            sb.append(url);
            sb.append(", isRecommended: ");
            sb.append(recommended);
            sb.append(", size: ");
            sb.append(size);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        if (another == null || getClass() != another.getClass()) {
            return false;
        }

        DownloadEntry ano = (DownloadEntry) another;
        return ObjectUtils.equalsNullSafe(fileName, ano.fileName)
                && ObjectUtils.equalsNullSafe(url, ano.url)
                && ObjectUtils.equalsNullSafe(metadata, ano.metadata)
                && ObjectUtils.equalsNullSafe(size, ano.size)
                && ObjectUtils.equalsNullSafe(recommended, ano.recommended);
    }

    @Override
    public int hashCode() {
        // Hashes only the url, which stays consistent with equals because equal entries have equal
        // urls.
        return ObjectUtils.hashCodeNullSafe(url);
    }

    public boolean isUnrecommended() {
        return !recommended;
    }
}
