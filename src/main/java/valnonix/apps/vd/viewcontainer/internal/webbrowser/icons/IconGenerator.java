/*
 * Draws small square bitmaps for the browser: a rounded tile holding one letter for bookmarks, and
 * a toolbar badge showing the open-tab count, or a cached drawable-based icon for incognito tabs.
 * Both public builders resolve pixel sizes from dimension resources and pass them to one drawing
 * routine. That routine fills a rounded rectangle, optionally clears its interior to leave only a
 * border, and centres the text on top. Colors and sizes are read through the application instance,
 * so it must exist before this class is first used.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.icons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DimenRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;

import valnonix.apps.libcommon.display.DisplayUtils;
import valnonix.apps.libcommon.links.HostUtils;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;

public final class IconGenerator {
    /**
     * Resolved once, when the class is initialised, so color resource changes made later at
     * runtime are not picked up; the array length of four sets the modulus used to pick a tile
     * color.
     */
    @ColorInt
    private static final int[] defaultColors = {
            ContextCompat.getColor(MyApplication.getInstance(), R.color.bookmarkIconDefaultColor1),
            ContextCompat.getColor(MyApplication.getInstance(), R.color.bookmarkIconDefaultColor2),
            ContextCompat.getColor(MyApplication.getInstance(), R.color.bookmarkIconDefaultColor3),
            ContextCompat.getColor(MyApplication.getInstance(), R.color.bookmarkIconDefaultColor4) };

    /**
     * The letter comes from the first character of the title, else the first character of the
     * URL's domain, else a space. The tile is a solid rounded square with the letter drawn in
     * white.
     */
    public static Bitmap createLetterIcon(String title, String url) {
        char letter;
        if (title.length() > 0) {
            letter = title.charAt(0);
        } else {
            String hostname = HostUtils.getDomain(url);
            if (hostname.length() > 0) {
                letter = hostname.charAt(0);
            } else {
                letter = ' ';
            }
        }

        int fontSize = getDimensionPixels(R.dimen.textSize);
        int imageSize = getDimensionPixels(R.dimen.browserBookmarkIconSize);
        int cornerRadius = getDimensionPixels(R.dimen.browserBookmarkDefaultIconCornerRadius);

        // getNumericValue gives 0 to 9 for digits, 10 to 35 for Latin letters in either case, and
        // a negative value for characters without one. For example, 'G' gives 16, and 16 % 4 = 0,
        // so it uses the first color, while 'H' gives 17 and uses the second.
        int colorIdx = Character.getNumericValue(letter);
        @ColorInt int color;
        // The digit '0', a space and punctuation all give values of zero or less, so they all land
        // on the first color.
        if (colorIdx > 0) {
            color = defaultColors[colorIdx % defaultColors.length];
        } else {
            color = defaultColors[0];
        }

        // Zero padding and zero border make the rounded shape fill the whole bitmap with no
        // cleared interior.
        return drawIconWithOffset(imageSize, cornerRadius, 0, 0, color, String.valueOf(letter),
                fontSize, Color.WHITE);
    }

    /**
     * Built lazily on the first incognito request and then returned for every later one; it is
     * never rebuilt, even if the toolbar size resource would now resolve differently.
     */
    private static Bitmap incognitoIcon;
    public static Bitmap createTabCountIcon(int counter, boolean incognitoTab) {
        if (incognitoTab) {
            if (incognitoIcon == null) {
                int imageSize = getDimensionPixels(R.dimen.toolbarIconSize);
                incognitoIcon = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(incognitoIcon);
                Drawable incognitoDrawable = AppCompatResources.getDrawable(MyApplication.getInstance(),
                        R.drawable.ic_menu_toolbar_browser_tab_incognito);
                incognitoDrawable.setBounds(0, 0, imageSize, imageSize);
                incognitoDrawable.draw(canvas);
            }
            return incognitoIcon;
        }

        String text;
        // Counts from 0 to 99 are drawn as digits; anything larger is shown as the infinity sign
        // so the text still fits the badge.
        if (counter <= 99) {
            text = String.valueOf(counter);
        } else {
            text = "\u221E";
        }

        int imageSize = getDimensionPixels(R.dimen.toolbarIconSize);
        int cornerRadius = DisplayUtils.dpToPx(2);
        int borderWidth = DisplayUtils.dpToPx(2);

        int padding = getDimensionPixels(R.dimen.toolbarIconPadding);

        // Example: an imageSize of 48 px and a padding of 8 px give 24 - 4 = 20 px text.
        int fontSize = imageSize / 2 - padding / 2;
        @ColorInt int background = ContextCompat.getColor(MyApplication.getInstance(), R.color.toolbarIconColorTint);
        // Foreground equals background because the border pass clears the interior, so the count
        // appears in the tint color on a transparent centre inside a tinted outline.
        @ColorInt int foreground = background;

        return drawIconWithOffset(imageSize, cornerRadius, padding, borderWidth, background, text,
                fontSize, foreground);
    }

    /**
     * Draws a square icon of the given size; the shape is inset by the given padding.
     */
    private static Bitmap drawIconWithOffset(int imageSize, int cornerRadius,
                                                           int padding, int borderWidth,
                                                           @ColorInt int background, String text,
                                                           int fontSize, @ColorInt int foreground) {
        // Square icons only; the padding becomes the inset applied on every side.
        return drawIconOnCanvas(imageSize, imageSize, cornerRadius,
                padding, borderWidth, background, text, fontSize, foreground);
    }

    private static Bitmap drawIconOnCanvas(int canvasWidth, int canvasHeight, int cornerRadius,
                                                         int offset, int borderWidth, @ColorInt int background,
                                                         String text, int fontSize, @ColorInt int foreground) {
        Bitmap bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColor(background);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(fontSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // The shape is inset by offset on all four sides, so a 48 px canvas with offset 8 gives a
        // 32 px rounded square centred in it.
        RectF rect = new RectF(offset, offset, canvas.getWidth() - offset, canvas.getHeight() - offset);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        if (borderWidth > 0) {
            RectF rect2 = new RectF(offset + borderWidth, offset + borderWidth,
                    canvas.getWidth() - offset - borderWidth,
                    canvas.getHeight() - offset - borderWidth);
            // CLEAR mode erases the pixels under the inner rectangle, leaving a ring borderWidth
            // wide around the shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawRoundRect(rect2, cornerRadius, cornerRadius, paint);
        }

        int xPos = canvas.getWidth() / 2;
        // Text is drawn at its baseline; ascent is negative and descent positive, so subtracting
        // half their sum moves the baseline down to centre the glyphs. For example, a height of 48
        // with an ascent of -18 and a descent of 5 gives 24 + 6.5, truncated to 30.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));
        // The mode is reset here because leaving it at CLEAR would erase the text instead of
        // drawing it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paint.setColor(foreground);
        canvas.drawText(text, xPos, yPos, paint);
        return bitmap;
    }

    private static int getDimensionPixels(@DimenRes int resourceId) {
        // getDimension returns pixels as a float, and the cast truncates any fractional part.
        return (int)MyApplication.getInstance().getResources().getDimension(resourceId);
    }

}
