/*
 * Static factories that build the app's views and drawables in code: text views with translated
 * text and script-aware fonts, focusable text and icon buttons, columns, spacers, gradient and
 * solid backgrounds, and two choice-menu variants. Sizes given in dp are turned into pixels
 * through DisplayUtil.dpToPx. Typefaces come from pickTypeface, which caches loaded font assets in
 * fontCache. Two shared fixed pools of two threads each carry background work; FolderPicker, for
 * one, queues folder loading on loaderPool.
 */
package app.ui;

import android.view.Gravity;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.dorsavik.iptv.NabawyApplication;
import tv.dorsavik.iptv.Translation;

public abstract class UiHelper
{
    public static final ExecutorService loaderPool = Executors.newFixedThreadPool( 2 );

    /**
     * A separate two-thread pool, so tasks here do not wait behind loaderPool work.
     */
    public static final ExecutorService fetchPool = Executors.newFixedThreadPool( 2 );

    public static boolean isActivityAlive( Activity activity )
    {
        // True only when the activity is the one the application instance currently holds and it
        // is neither finishing nor destroyed; any other activity returns false, even if it is
        // still alive.
        return NabawyApplication.instance.get() == activity && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static TextView createButton( Context context, String label, Runnable action )
    {
        // Buttons start as 14 sp text views, so translation, color and font choice come from
        // createTextView.
        TextView button = createTextView( context, label, 14, 0xfff2f6fb );
        button.setGravity( Gravity.CENTER );
        button.setPadding( DisplayUtil.dpToPx( context, 15.0F ),
                           DisplayUtil.dpToPx( context, 9.0F ),
                           DisplayUtil.dpToPx( context, 15.0F ),
                           DisplayUtil.dpToPx( context, 9.0F ) );
        button.setFocusable( true );
        button.setClickable( true );
        button.setBackground( new RoundedBackground( button, 22.0F, false ) );
        // Focus styling and clicks go to handler classes built with kinds 7 and 8;
        // createIconButton uses 6 and 7 instead.
        button.setOnFocusChangeListener( new FocusChangeHandler( context, button, 7 ) );
        button.setOnClickListener( new RunnableClickListener( action, 8 ) );
        return button;
    }

    public static LinearLayout createColumn( Context context )
    {
        LinearLayout column = new LinearLayout( context );
        // Orientation 1 is LinearLayout.VERTICAL.
        column.setOrientation( 1 );
        return column;
    }

    public static LayerDrawable createTabIndicator( Context context, int radiusDp )
    {
        GradientDrawable gradient = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0x20ffffff, 0x08ffffff } );
        gradient.setCornerRadius( DisplayUtil.dpToPx( context, radiusDp ) );
        // Two layers: a rounded translucent gradient filling the bounds, and a solid bar from
        // createSolidBackground sized and placed by the calls below.
        LayerDrawable layers = new LayerDrawable( new Drawable[] {
                gradient, createSolidBackground( context, 1, 0xa6ffffff ) } );
        layers.setLayerSize( 1, DisplayUtil.dpToPx( context, 22.0F ), DisplayUtil.dpToPx( context, 2.0F ) );
        // Gravity 81 combines bottom with horizontal centring, so the 22 by 2 dp bar sits centred
        // at the bottom, lifted 2 dp by the inset.
        layers.setLayerGravity( 1, 81 );
        layers.setLayerInsetBottom( 1, DisplayUtil.dpToPx( context, 2.0F ) );
        return layers;
    }

    public static void showMenu(Activity activity, String title, String message, String[] choices, Runnable[] actions) {
        // Same dialog as trackMenu, but with 350 as the last argument and no change to window
        // placement.
        LibraryUtils.showChoiceDialog(activity, activity.getCurrentFocus(), title, message, choices, null, -1, actions, 350);
    }

    public static String stripYear( String title ) {
        // Removes one trailing year from 1900 to 2099 in parentheses, with its surrounding spaces.
        // For example, "Dune (2021)" becomes "Dune", but a year in the middle of a title is kept.
        return title.replaceAll( "\\s*\\((?:19|20)\\d{2}\\)\\s*$", "" ).trim();
    }

    /**
     * One lazily loaded font per weight bucket: index 0 regular, 1 medium, 2 bold.
     */
    public static final Typeface[] fontCache = new Typeface[ 3 ];

    public static Typeface pickTypeface( TextView view, int style ) {
        CharSequence text = view.getText();
        boolean arabic = false;
        // Any single character in the Arabic block U+0600 to U+06FF is enough to switch to the
        // bundled font assets.
        for ( int i = 0; i < text.length(); ++i ) {
            char c = text.charAt( i );
            if ( c >= '\u0600' && c <= '\u06ff' ) {
                arabic = true;
                break;
            }
        }
        if ( !arabic ) {
            // Non-Arabic text uses system families: 700 and up gives bold sans-serif, 500 to 699
            // the medium family at normal weight, and lower values regular sans-serif.
            return Typeface.create( style >= 700 ? "sans-serif"
                                                 : style >= 500 ? "sans-serif-medium" : "sans-serif",
                                    style >= 700 ? Typeface.BOLD : Typeface.NORMAL );
        }
        // Arabic text uses the bundled Tajawal font in the matching weight
        int key = style >= 700 ? 2 : style >= 500 ? 1 : 0;
        // Each bucket's asset is loaded on first use and the cached Typeface is returned
        // afterwards.
        if ( fontCache[ key ] == null ) {
            try {
                String asset = key == 2 ? "fonts/Tajawal-Bold.ttf"
                                        : key == 1 ? "fonts/Tajawal-Medium.ttf" : "fonts/Tajawal-Regular.ttf";
                fontCache[ key ] = Typeface.createFromAsset( view.getContext().getAssets(), asset );
            }
            catch ( Exception ignored ) {
                // On a load failure the default typeface is returned and the slot stays null, so
                // the next call tries the asset again.
                return Typeface.DEFAULT;
            }
        }
        return fontCache[ key ];
    }

    public static TextView createTextView(Context context, String text, int size, int color) {
        TextView view = new TextView(context);
        Translation.setText(view, text);
        view.setTextSize(size);
        view.setTextColor(color);
        // Turns on the OpenType kerning feature for this view.
        view.setFontFeatureSettings( "kern" );
        // The font is picked after the text is set, because pickTypeface scans the text to choose
        // a script; weight 400 falls in the regular bucket.
        view.setTypeface( pickTypeface( view, 400 ) );
        return view;
    }

    public static FrameLayout createIconButton(Context context, String name, String description, Runnable action) {
        FrameLayout button = new FrameLayout( context );
        button.setContentDescription( description );
        button.setFocusable( true );
        button.setClickable( true );
        button.setBackground( new RoundedBackground( button, 24.0F, false ) );
        IconView icon = new IconView( context, name );
        // The focus handler receives the icon rather than the frame, so focus styling is applied
        // to the icon view.
        button.setOnFocusChangeListener( new FocusChangeHandler( context, icon, 6 ) );
        button.setOnClickListener( new RunnableClickListener( action, 7 ) );
        // The icon is 20 by 20 dp and centred in the frame by gravity 17.
        button.addView( icon, new FrameLayout.LayoutParams( DisplayUtil.dpToPx( context, 20.0F ), DisplayUtil.dpToPx( context, 20.0F ), 17 ) );
        return button;
    }

    public static GradientDrawable createOutlineBackground( Context context, int radiusDp )
    {
        GradientDrawable background = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xeeffffff, 0x96ffffff } );
        background.setCornerRadius( DisplayUtil.dpToPx( context, radiusDp ) );
        // A 1 dp translucent stroke outlines the gradient fill.
        background.setStroke( DisplayUtil.dpToPx( context, 1.0F ), 0x48ffffff );
        return background;
    }

    public static GradientDrawable createSolidBackground( Context context, int radiusDp, int color )
    {
        GradientDrawable background = new GradientDrawable();
        background.setColor( color );
        // The radius is given in dp and converted here, so callers such as FocusChangeDispatcher
        // pass 25 for a 25 dp corner.
        background.setCornerRadius( DisplayUtil.dpToPx( context, radiusDp ) );
        return background;
    }

    public static void addSpacer( LinearLayout parent, int heightDp ) {
        View spacer = new View( parent.getContext() );
        int height = DisplayUtil.dpToPx( parent.getContext(), heightDp );
        // Adds a 1 px wide view of the requested height; in a vertical column this makes a gap,
        // e.g. 10 dp between FolderPicker rows.
        parent.addView( spacer, new LinearLayout.LayoutParams( 1, height ) );
    }

    public static void trackMenu(Activity activity, String title, String message, String[] choices, Runnable[] actions) {
        Dialog dialog = LibraryUtils.showChoiceDialog(activity, activity.getCurrentFocus(), title, message, choices, null, -1, actions, 263 );
        Window window = dialog.getWindow();
        if ( window != null ) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Gravity 21 combines right with vertical centring; with zero offsets the menu sits
            // against the right edge, midway down the screen.
            params.gravity = 21;
            params.x = 0;
            params.y = 0;
            window.setAttributes( params );
        }
    }
}
