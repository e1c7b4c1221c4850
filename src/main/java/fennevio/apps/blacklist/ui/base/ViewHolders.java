/*
 * Row holders for the app's lists. GenericEntryViewHolder binds one row: its constructor finds the
 * row's views, reads picker colors from the theme and resets every optional part to hidden;
 * setFlags then enables features (selection line, drag grabber, advanced buttons), setState
 * applies the enabled and selected look, and clicks on the advanced buttons are passed with the
 * bound item to an ItemClickListener. LogItemViewHolder reuses it with a log row layout, and
 * SimpleIconLayoutViewHolder just holds an icon and a text view. Several colors are static, so
 * they are shared by every holder.
 */
package fennevio.apps.blacklist.ui.base;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.controls.IconsPanel;

import java.util.ArrayList;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.utils.StringUtils;

public class ViewHolders
{

    /**
     * Receives the clicked advanced button view and the item last given to setItem.
     */
    public static interface ItemClickListener<T>
    {
        public void onItemButtonClick( View v, T item );
    }

    public static class LogItemViewHolder<T>
            extends GenericEntryViewHolder<T>
    {
        /**
         * Flags are applied after the delegated constructor has found the views and reset them,
         * because setFlags changes the grabber and selection views.
         */
        public LogItemViewHolder( Context ctx, ViewGroup parent, int flags )
        {
            this( ctx, parent );
            setFlags( flags );
        }

        public LogItemViewHolder( Context context, ViewGroup parent )
        {
            // Only the layout differs; the view ids it must contain are the ones
            // GenericEntryViewHolder looks up.
            super( context, LayoutInflater.from( context ).inflate( R.layout.log_item, parent, false ), parent );
        }
    }

    public static class GenericEntryViewHolder<T>
            extends ViewHolderBase
            implements View.OnClickListener
    {
        public final View pickerItemView;
        public final TextView titleView;
        public final TextView subtitleView;
        public final ImageView iconView;
        public final ViewGroup advancedButton1;
        public final View advancedButton2;
        public final View advancedView;
        public final ImageView button1Icon;
        public final ImageView button2Icon;
        public final View grabberView;
        public final TextView dateView;
        public final TextView timeView;
        public final View callLogView;
        /**
         * Not final, unlike the other view fields, so it can be replaced after construction.
         */
        public View selectionView;

        /**
         * Background used while the row is selected: transparent when pressed, the selected back
         * color otherwise.
         */
        private final StateListDrawable stateDrawable;
        private final IconsPanel iconsPanel;
        private T item;
        /**
         * Bits stored by setFlags and read later by setState and the advanced-button methods, so
         * setFlags must come before them to take effect.
         */
        private int featureFlags;
        private int stateFlags;
        private ItemClickListener<T> clickListener;

        /**
         * Set only from the theme attributes in the constructor; the static block gives them no
         * value.
         */
        private static int selectedLineColor;
        private static int unselectedLineColor;
        private static int pickSelectedColor;
        private static int pickNotSelectedColor;
        private static int matchedTextColor;
        private static int selectedBackColor;
        private static Typeface boldTypeface;
        private static Typeface normalTypeface;

        /**
         * Runs once per class load, so the colors come from BackgroundExecutor's resources rather
         * than a row's context.
         */
        static
        {
            final Resources res = BackgroundExecutor.getResources();

            pickSelectedColor = res.getColor( R.color.pick_selected );
            pickNotSelectedColor = res.getColor( R.color.pick_not_selected );
            matchedTextColor = res.getColor( R.color.color_string_matches_bg );
            selectedBackColor = res.getColor( R.color.bg_selected );
            boldTypeface = Typeface.defaultFromStyle( Typeface.BOLD );
            normalTypeface = Typeface.defaultFromStyle( Typeface.NORMAL );
        }


        @Override
        public void onClick( View v )
        {
            // Clicks are dropped until both a listener and an item have been set.
            if( clickListener == null || item == null )
                return;

            clickListener.onItemButtonClick( v, item );
        }

        /**
         * Returns the row to its default look: title shown and every optional part hidden,
         * including the grabber and selection views, so setFlags must be called again after a
         * reset to bring them back.
         */
        public void reset()
        {
            pickerItemView.setVisibility( View.VISIBLE );

            titleView.setVisibility( View.VISIBLE );
            subtitleView.setVisibility( View.GONE );

            selectionView.setVisibility( View.GONE );
            iconView.setVisibility( View.GONE );

            advancedButton1.setVisibility( View.GONE );
            advancedButton2.setVisibility( View.GONE );
            advancedView.setVisibility( View.GONE );
            grabberView.setVisibility( View.GONE );

            dateView.setVisibility( View.GONE );
            timeView.setVisibility( View.GONE );
            callLogView.setVisibility( View.GONE );

            iconsPanel.setVisibility( View.GONE );
        }

        public GenericEntryViewHolder( Context ctx, ViewGroup parent, int flags )
        {
            this( ctx, parent );
            setFlags( flags );
        }

        public void setIconResource( int resId )
        {
            // Ids of zero or below hide the icon instead of loading an image.
            if( resId > 0 )
            {
                iconView.setImageResource( resId );
                iconView.setVisibility( View.VISIBLE );
            }
            else
                iconView.setVisibility( View.GONE );
        }

        public void setIcons( ArrayList<Integer> iconIDs )
        {
            // Null or an empty list hides the whole panel.
            if( iconIDs != null && iconIDs.size() > 0 )
            {
                iconsPanel.setIcons( iconIDs );
                iconsPanel.setVisibility( View.VISIBLE );
            }
            else
                iconsPanel.setVisibility( View.GONE );
        }

        // flag bits: 1 = advanced buttons, 4 = selectable, 8 = draggable
        public void setFlags( int flags )
        {
            // Bit 1 has no visible effect here; it only gates the advanced-button methods.
            // Example: flags 12 (4 | 8) shows both the selection line and the grabber.
            featureFlags = flags;
            grabberView.setVisibility( (flags & 8) > 0 ? View.VISIBLE : View.GONE );
            selectionView.setVisibility( (flags & 4) > 0 ? View.VISIBLE : View.GONE );
        }

        // state bits: 1 = selected, 2 = disabled
        public void setState( int state )
        {
            stateFlags = state;

            // Example: state 3 (1 | 2) dims the title, subtitle and button icons and, when the row
            // is selectable, also paints it as selected.
            boolean disabled = (state & 2) != 0;

            titleView.setEnabled( !disabled );
            subtitleView.setEnabled( !disabled );

            button1Icon.setEnabled( !disabled );
            button2Icon.setEnabled( !disabled );

            // Selection styling applies only when feature bit 4 is set; otherwise bit 1 of the
            // state is ignored.
            if( (featureFlags & 4) > 0 )
            {
                boolean selected = (state & 1) > 0;
                selectionView.setBackgroundColor( selected ? selectedLineColor : unselectedLineColor );
                // Selected rows get the state drawable, unselected rows a transparent background.
                if( selected )
                    pickerItemView.setBackgroundDrawable( stateDrawable );
                else
                    pickerItemView.setBackgroundColor( Color.TRANSPARENT );
            }
        }

        @Override public String getString( int resId )
        {
            // Resource id 0 yields null instead of a lookup, so setTitleResource(0) passes null to
            // setText.
            if( resId == 0 )
                return null;

            return super.getString( resId );
        }

        public void setTitle( CharSequence title )
        {
            setText( titleView, title );
        }

        public void setTitleResource( int resId )
        {
            setText( titleView, getString( resId ) );
        }

        public void setSubtitle( CharSequence subtitle )
        {
            setText( subtitleView, subtitle );
        }

        public void setTitleAndSubtitle( CharSequence title, CharSequence subtitle )
        {
            // An empty title moves the subtitle into the title view and leaves the subtitle view
            // untouched: ("", "X") shows X as the title.
            if( StringUtils.isEmpty( title ) )
                setTitle( subtitle );
            else
            {
                setTitle( title );
                setSubtitle( subtitle );
            }
        }

        public void setClickListener( ItemClickListener<T> clickListener )
        {
            this.clickListener = clickListener;
        }

        public void setItem( T item )
        {
            this.item = item;
        }

        public void setAdvanced1Visible( boolean visible )
        {
            // A no-op unless feature bit 1 is set.
            if( (featureFlags & 1) > 0 )
            {
                // The container stays visible while either button is: hiding button 1 while button
                // 2 is visible keeps it shown.
                advancedView.setVisibility( visible || advancedButton2.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE );
                advancedButton1.setVisibility( visible ? View.VISIBLE : View.GONE );
            }
        }

        public void setAdvanced2Visible( boolean visible )
        {
            if( (featureFlags & 1) > 0 )
            {
                advancedView.setVisibility( visible || advancedButton1.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE );
                advancedButton2.setVisibility( visible ? View.VISIBLE : View.GONE );
            }
        }

        public void setButton1Icon( int resId )
        {
            if( (featureFlags & 1) > 0 )
            {
                // A positive id shows button 1 and sets its image; any other id hides it.
                if( resId > 0 )
                {
                    setAdvanced1Visible( true );
                    button1Icon.setImageResource( resId );
                }
                else
                    setAdvanced1Visible( false );
            }
        }

        public void setButton2Icon( int resId )
        {
            if( (featureFlags & 1) > 0 )
            {
                // Any non-zero id shows button 2 and sets its image; zero hides it.
                if( resId != 0 )
                {
                    setAdvanced2Visible( true );
                    button2Icon.setImageResource( resId );
                }
                else
                    setAdvanced2Visible( false );
            }
        }

        public void setDateTime( CharSequence date, CharSequence time )
        {
            // Both empty hides the whole date and time section; otherwise both texts are set, even
            // if one is empty.
            if( StringUtils.isEmpty( date ) && StringUtils.isEmpty( time ) )
                callLogView.setVisibility( View.GONE );
            else
            {
                callLogView.setVisibility( View.VISIBLE );
                setText( dateView, date );
                setText( timeView, time );
            }
        }

        public GenericEntryViewHolder( Context context, ViewGroup parent )
        {
            this( context, LayoutInflater.from( context ).inflate( R.layout.generic_picker_item, parent, false ), parent );
        }

        public GenericEntryViewHolder( Context context, View v, ViewGroup parent )
        {
            super( v );

            // Indices 0 to 3 below follow the order of this attribute array.
            final TypedArray a = v.getContext().obtainStyledAttributes( new int[] { R.attr.pickerSelectedBackColor, R.attr.pickerSelectedLineColor, R.attr.pickerUnSelectedBackColor, R.attr.pickerUnSelectedLineColor } );

            if( a != null )
            {
                // These write static fields, so the values from the most recently constructed
                // holder's theme apply to every holder.
                if( a.hasValue( 0 ) )
                    selectedBackColor = a.getColor( 0, selectedBackColor );
                if( a.hasValue( 1 ) )
                    selectedLineColor = a.getColor( 1, selectedLineColor );
                if( a.hasValue( 2 ) )
                    pickNotSelectedColor = a.getColor( 2, pickNotSelectedColor );
                if( a.hasValue( 3 ) )
                    unselectedLineColor = a.getColor( 3, unselectedLineColor );

                a.recycle();
            }

            titleView = findView( R.id.tv_title );
            subtitleView = findView( R.id.tv_subtitle_1 );
            pickerItemView = findView( R.id.pickerItem );
            selectionView = findView( R.id.selection_view );
            iconView = findView( R.id.iv_image );
            advancedButton1 = findView( R.id.btn_advanced1 );
            // Both advanced buttons report to onClick, which forwards them to the
            // ItemClickListener.
            advancedButton1.setOnClickListener( this );
            advancedButton2 = findView( R.id.btn_advanced2 );
            advancedButton2.setOnClickListener( this );
            advancedView = findView( R.id.vw_advanced );
            grabberView = findView( R.id.grabber );
            dateView = findView( R.id.tv_date );
            timeView = findView( R.id.tv_time );
            callLogView = findView( R.id.call_log_layout );
            button1Icon = findView( R.id.ic_button_1 );
            button2Icon = findView( R.id.ic_button_2 );
            iconsPanel = findView( R.id.icons_panel );

            stateDrawable = new StateListDrawable();
            // Color 0 is fully transparent, so a pressed selected row shows no fill.
            PaintDrawable pressed = new PaintDrawable( 0 );
            pressed.setShape( new RectShape() );
            stateDrawable.addState( new int[] { android.R.attr.state_pressed }, pressed );

            // Takes selectedBackColor as it is at this moment, after any theme override above.
            PaintDrawable selected = new PaintDrawable( selectedBackColor );
            selected.setShape( new RectShape() );

            // The empty state set matches every state, so it must be added after the pressed state
            // or pressed would never be chosen.
            stateDrawable.addState( new int[0], selected );

            // Runs last, once every view field is assigned, so each new holder starts in the
            // default look.
            reset();
        }
    }

    public static class SimpleIconLayoutViewHolder
            extends ViewHolderBase
    {
        public TextView textView;
        public ImageView iconView;

        public SimpleIconLayoutViewHolder( final View v )
        {
            super( v );

            iconView = findView( R.id.iconView );
            textView = findView( R.id.text );
        }

        public static SimpleIconLayoutViewHolder create( final LayoutInflater inflater, final ViewGroup parent )
        {
            // Inflated with attachToRoot false, so the parent only supplies layout parameters and
            // the caller adds the view.
            return new SimpleIconLayoutViewHolder( inflater.inflate( R.layout.simple_icon_layout, parent, false ) );
        }
    }

}
