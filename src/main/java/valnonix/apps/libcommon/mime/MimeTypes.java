/*
 * Picks a MIME type for a file name in three steps: a special case for m3u8, then the platform
 * MimeTypeMap, then a wildcard by file category. It returns null when none of these applies.
 */
package valnonix.apps.libcommon.mime;

import android.webkit.MimeTypeMap;

import valnonix.apps.libcommon.files.FileTypes;

public final class MimeTypes
{
  public static String getMimeType(String name)
  {
    if (FileTypes.isM3u8(name))
    {
      return "video/m3u8";
    }

    String result=MimeTypeMap.getSingleton().getMimeTypeFromExtension(name);
    if (result!=null)
    {
      return result;
    }

    return getMimeTypeByCategory(name);
  }

  private static String getMimeTypeByCategory(String name)
  {
    // Application, archive and document files share one generic application wildcard; torrent
    // files get a specific type; any category not listed gives null.
    switch (FileTypes.categoryOf(name))
    {
      case APPLICATION:
        return "application/*";
      case ARCHIVE:
        return "application/*";
      case TORRENT:
        return "application/x-bittorrent";
      case DOCUMENT:
        return "application/*";
      case AUDIO:
        return "audio/*";
      case IMAGE:
        return "image/*";
      case VIDEO:
        return "video/*";
      default:
        return null;
    }
  }
}
