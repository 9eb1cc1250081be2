/*
 * Reads a whole packaged asset into one string, using the AssetManager taken from the Context at
 * construction.
 */
package valnonix.apps.libcommon.assets;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import valnonix.apps.libcommon.log.Logger;

public class AssetReader {
	private AssetManager assets;

	public AssetReader(Context context) {
		assets = context.getAssets();
	}

	public final String readAsset(String filename) {
		StringBuilder result = new StringBuilder();

		try {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(assets.open(filename)));

				String line = null;
				// readLine drops line terminators, so lines are joined with nothing between them:
				// an asset holding "a\nb" comes back as "ab".
				while ((line = reader.readLine()) != null) {
					result.append(line);
				}
			} catch (IOException e) {
				Logger.i(TAG);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		} catch (IOException e) {
		}

		// A missing or unreadable asset yields an empty string, or the text read before the
		// failure, instead of an exception.
		return result.toString();
	}

	private static final String TAG = "a";
}
