/*
 * Builds Android backgrounds, button states, icons and bitmaps in code, drawing colours from
 * DynamicColors and sizes from dp values converted by UIUtils.dipToPixels. Most public getters
 * build one or two LayerDrawable stacks through private helpers such as createDrawable.
 * createButton or createSelectableButton then wrap the stacks in a StateListDrawable keyed on the
 * pressed or the selected state. The nested UbiShapeDrawable paints a shape twice, fill first and
 * then outline. The text-to-bitmap helpers read resources through MellabexLib.app, so that field
 * must be set before they run. Every call builds new drawable objects, so results can be given to
 * separate views without sharing bounds or state.
 */
package com.mellabex.library.appconfig;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.StateSet;
import android.view.Gravity;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.UIUtils;

public class DynamicDrawables {
	
	 /**
	  * Stacks a filled rectangle under an outlined one, so the border is drawn over the fill. Both
	  * colours are resolved ARGB ints, not resource ids.
	  */
	 private static LayerDrawable createDrawable(Resources resource, int fillColor, int borderColor) {

	        // Fill and stroke share fillColor with a stroke width of 0. The corner effect below
	        // goes on the fill paint only, because UbiShapeDrawable copies its stroke paint in the
	        // constructor, before this change.
	        UbiShapeDrawable sd = new UbiShapeDrawable(new RectShape(), fillColor, fillColor, 0);
	        sd.getPaint().setPathEffect(new CornerPathEffect(
	                UIUtils.dipToPixels(resource, 3)));

	        UbiShapeDrawable sd2 = new UbiShapeDrawable(new RectShape(), android.R.color.transparent, borderColor, UIUtils.dipToPixels(resource, 4));
	        // These calls turn the top layer's own paint into a 4 dp outline in borderColor. Its
	        // separate stroke paint already has the same width and colour, so both drawing passes
	        // trace the outline.
	        sd2.getPaint().setColor(borderColor);
	        sd2.getPaint().setStrokeWidth(UIUtils.dipToPixels(resource, 4));
	        sd2.getPaint().setStyle(Paint.Style.STROKE);
	        sd2.getPaint().setAntiAlias(true);

	     
	        Drawable[] layers = { sd, sd2 };
	        // LayerDrawable draws its array in index order, so index 1 (the border) paints over
	        // index 0 (the fill).
	        LayerDrawable layersList = new LayerDrawable(layers);

	        return layersList;
	    }
	
	 /**
	  * StateListDrawable picks the first state set that matches, so the pressed entry must come
	  * before the wildcard. With the order reversed, the wildcard would match every state and the
	  * pressed look would never show.
	  */
	 private static StateListDrawable createButton(LayerDrawable normalState,
				LayerDrawable pressedState) {

			StateListDrawable button = new StateListDrawable();
			button.addState(new int[] { android.R.attr.state_pressed },
					pressedState);
			button.addState(StateSet.WILD_CARD, normalState);
			return button;
		}
	 
	 /**
	  * Same as createButton but keyed on state_selected, so the second drawable shows while the
	  * view is marked selected, for example a chosen option among several, rather than only while
	  * a finger is down.
	  */
	 private static StateListDrawable createSelectableButton(LayerDrawable normalState,
				LayerDrawable pressedState) {

			StateListDrawable button = new StateListDrawable();
			button.addState(new int[] { android.R.attr.state_selected },
					pressedState);
			button.addState(StateSet.WILD_CARD, normalState);
			return button;
		}
	 
	 /**
	  * Builds the normal and pressed layer stacks separately, since one Drawable instance should
	  * not appear in two states with different colours.
	  */
	 public static Drawable getButtonStandard(Resources resource) {
			LayerDrawable normalState = getButtonStandardNormal(resource);
			LayerDrawable pressedState = getButtonStandardPressed(resource);
			return createButton(normalState, pressedState);
		}

		/**
		 * Normal and pressed versions differ only in fill colour; both keep the standard stroke
		 * colour.
		 */
		public static LayerDrawable getButtonStandardNormal(Resources resource) {

			return createDrawable(resource,
					DynamicColors.getStandardButtonBackgroundUnSelectedColor(resource),
					DynamicColors.getStandardButtonStrokeColor(resource));
		}

		public static LayerDrawable getButtonStandardPressed(Resources resource) {

			return createDrawable(resource,
					DynamicColors.getStandardButtonBackgroundSelectedColor(resource),
					DynamicColors.getStandardButtonStrokeColor(resource));
		}
	 
		/**
		 * Action buttons follow the standard button pattern. Their normal and pressed stacks use
		 * transparent borders, so only the fill colour changes on press.
		 */
		public static Drawable getButtonAction(Resources resource) {
			LayerDrawable normalState = getButtonActionNormal(resource);
			LayerDrawable pressedState = getButtonActionPressed(resource);
			return createButton(normalState, pressedState);
		}

		public static LayerDrawable getButtonActionNormal(Resources resource) {

			return createDrawable(resource,
					DynamicColors.getActionButtonBackgroundUnSelectedColor(resource),
					resource.getColor(R.color.transparent));
		}

		public static LayerDrawable getButtonActionPressed(Resources resource) {

			return createDrawable(resource,
					DynamicColors.getActionButtonBackgroundSelectedColor(resource),
					resource.getColor(R.color.transparent));
		}
	 
		/**
		 * Fill and border are both the screen background colour, so this box takes on the
		 * createDrawable shape without a visible outline.
		 */
		public static Drawable getProgressDialogTipBackground(Resources resource) {

			return createDrawable(resource,
					DynamicColors.getScreenBackgroundColor(resource),
					DynamicColors.getScreenBackgroundColor(resource));
		}
			
		/**
		 * Bounds set here give a 40 dp square, though a host view may reset them when it lays the
		 * drawable out. The 5 dp padding is reported through getPadding, which views use to inset
		 * their content.
		 */
		public static Drawable getColouredCircle(Resources resource) {
		        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
		        int circleSize = UIUtils.dipToPixels(resource, 40);
		        int padding = UIUtils.dipToPixels(resource, 5);

		        oval.setBounds(0, 0, circleSize, circleSize);
		        oval.setPadding(padding, padding, padding, padding);

		        // you can change the color from here
		        oval.getPaint().setColor(
		                DynamicColors.getColouredItem(resource));

		        return oval;
		    }
		
		/**
		 * Layers a decoded bitmap over a coloured oval. The oval is given 185 dp bounds, but a
		 * LayerDrawable assigns its own bounds to each layer when it is laid out.
		 */
		public static Drawable getReferralsPeople(Resources resource) {
	        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
	        int circleSize = UIUtils.dipToPixels(resource, 185);
	        oval.setBounds(0, 0, circleSize, circleSize);
	        oval.getPaint().setColor(
	                DynamicColors.getColouredItem(resource));
	        
	        // decodeResource returns null if the resource cannot be decoded, and the
	        // BitmapDrawable below would then have nothing to draw.
	        Bitmap bitmapOrg  = BitmapFactory.decodeResource(resource,R.drawable.referral_people);  

	        Drawable drawable  = new BitmapDrawable( bitmapOrg );
	        Drawable[] layers = { oval, drawable };
	        LayerDrawable layersList = new LayerDrawable(layers);
	        return layersList;
	        
	    }
		
		
		
		/**
		 * The top layer (index 1, screen background) is inset 2 dp from the bottom only. That
		 * leaves a 2 dp strip of the coloured layer visible along the bottom edge, like an
		 * underline.
		 */
		public static Drawable getTabBackgroundNormal( Resources resources )
		{
			ShapeDrawable top = new ShapeDrawable(new RectShape());
			top.getPaint().setColor(DynamicColors.getColor(resources, R.color.colored_item));
			top.getPaint().setPathEffect(new CornerPathEffect(UIUtils.dipToPixels(resources, 1)));
		
			ShapeDrawable largerSquare = new ShapeDrawable(new RectShape());
			largerSquare.getPaint().setColor(DynamicColors.getScreenBackgroundColor(resources));
		
			int px1 = UIUtils.dipToPixels(resources, 2);
			Drawable[] layers = { top, largerSquare };
			LayerDrawable layersList = new LayerDrawable(layers);
			layersList.setLayerInset( 1, 0, 0, 0, px1 );
		
			return( layersList );
		}
				
		/**
		 * Same construction as the normal tab but with an 8 dp bottom inset, so the coloured strip
		 * under a pressed tab is four times thicker (8 dp against 2 dp).
		 */
		public static Drawable getTabBackgroundPressed( Resources resources )
		{
			ShapeDrawable top = new ShapeDrawable(new RectShape());
			top.getPaint().setColor(DynamicColors.getColor(resources, R.color.colored_item));
			top.getPaint().setPathEffect(new CornerPathEffect(UIUtils.dipToPixels(resources, 1)));
		
			ShapeDrawable largerSquare = new ShapeDrawable(new RectShape());
			largerSquare.getPaint().setColor(DynamicColors.getScreenBackgroundColor(resources));
		
			int px1 = UIUtils.dipToPixels(resources, 8);
			Drawable[] layers = { top, largerSquare };
			LayerDrawable layersList = new LayerDrawable(layers);
			layersList.setLayerInset( 1, 0, 0, 0, px1 );
		
			return( layersList );
		}
				
		/**
		 * Builds the same stack as the pressed tab, an 8 dp coloured strip, so selected and
		 * pressed tabs look alike.
		 */
		public static Drawable getTabBackgroundSelected( Resources resources )
		{
			ShapeDrawable top = new ShapeDrawable(new RectShape());
			top.getPaint().setColor(DynamicColors.getColor(resources, R.color.colored_item));
			top.getPaint().setPathEffect(new CornerPathEffect(UIUtils.dipToPixels(resources, 1)));
		
			ShapeDrawable largerSquare = new ShapeDrawable(new RectShape());
			largerSquare.getPaint().setColor(DynamicColors.getScreenBackgroundColor(resources));
		
			int px1 = UIUtils.dipToPixels(resources, 8);
			Drawable[] layers = { top, largerSquare };
			LayerDrawable layersList = new LayerDrawable(layers);
			layersList.setLayerInset( 1, 0, 0, 0, px1 );
		
			return( layersList );
		}
		
		/**
		 * Order sets priority. A tab that is both selected and pressed matches the selected entry
		 * first, and the wildcard normal look applies only when neither state holds.
		 */
		public static Drawable getTabBackground( Resources resources )
		{
			StateListDrawable button = new StateListDrawable();
			button.addState( new int[] { android.R.attr.state_selected }, getTabBackgroundSelected( resources ));
			button.addState( new int[] { android.R.attr.state_pressed }, getTabBackgroundPressed( resources ));
			button.addState( StateSet.WILD_CARD, getTabBackgroundNormal( resources ));
		
			return( button );
		}
		
		/**
		 * Three layers: a white rounded base, then two white boxes with a 2 dp border in the
		 * selected address-bar colour. The last box is inset 2 dp on every side, giving a second
		 * border ring just inside the first.
		 */
		public static Drawable getAddressbarBoxWhiteBlueBorder( Resources resources )
		{
			ShapeDrawable largerSquare = new ShapeDrawable(new RectShape());
			largerSquare.getPaint().setColor(resources.getColor(R.color.white));
			largerSquare.getPaint().setPathEffect(new CornerPathEffect(UIUtils.dipToPixels(resources, 4)));
		
			UbiShapeDrawable smallerSquare = new UbiShapeDrawable(new RectShape(),
			   resources.getColor(R.color.white),
			   DynamicColors.getAddressBarBorderSelected( resources ),
			   UIUtils.dipToPixels(resources, 2));
			
			UbiShapeDrawable outerSquare = new UbiShapeDrawable(new RectShape(),
					   resources.getColor(R.color.white),
					   DynamicColors.getAddressBarBorderSelected( resources ),
					   UIUtils.dipToPixels(resources, 2));
		
			Drawable[] layers = { largerSquare, smallerSquare, outerSquare };
			LayerDrawable layersList = new LayerDrawable(layers);
		
			int px1 = UIUtils.dipToPixels(resources, 2);
			// Layer index 2 is outerSquare. Insets are in pixels, so px1 is the 2 dp value already
			// converted.
			layersList.setLayerInset( 2, px1, px1, px1, px1 );
		
			return( layersList );
		}
		
		/**
		 * A white rounded base under a transparent-filled box with a 2 dp unselected-colour
		 * border, so the base shows through inside the outline.
		 */
		public static Drawable getBoxWhiteGreyBorder( Resources resources )
		{
			ShapeDrawable largerSquare = new ShapeDrawable(new RectShape());
			largerSquare.getPaint().setColor(resources.getColor(R.color.white));
			largerSquare.getPaint().setPathEffect(new CornerPathEffect(UIUtils.dipToPixels(resources, 4)));
		
			UbiShapeDrawable smallerSquare = new UbiShapeDrawable(new RectShape(),
			   resources.getColor(R.color.transparent),
			   DynamicColors.getAddressBarBorderUnSelected( resources ),
			   UIUtils.dipToPixels(resources, 2));
		
			Drawable[] layers = { largerSquare, smallerSquare };
			LayerDrawable layersList = new LayerDrawable(layers);
		
			return( layersList );
		}
		
		/**
		 * The payment colour fills a left-hand segment, and a grey 2 dp outline is drawn over it.
		 * Only the two left corners are rounded, so it can sit flush against a middle or right
		 * segment.
		 */
		public static LayerDrawable getButtonToggleLeftNormal( Resources resources )
		{
			PaintDrawable largerSquare = new PaintDrawable(DynamicColors.getPaymentButtonUnSelected( resources ));
			largerSquare.setShape(new RectShape());
		
			float px1 = UIUtils.dipToPixels(resources, 6);
			// The radii array lists x and y pairs for top-left, top-right, bottom-right and
			// bottom-left. So { px1, px1, 0, 0, 0, 0, px1, px1 } rounds only the left corners, and
			// this call replaces the uniform radius set on the line above.
			largerSquare.setCornerRadius( px1 );
			largerSquare.setCornerRadii(new float[] { px1, px1, 0, 0, 0, 0, px1, px1 } );
		
			// The transparent colour passed here is then overwritten by the mediumgray stroke
			// paint below, so this layer draws only the outline.
			PaintDrawable smallerSquare = new PaintDrawable( resources.getColor(R.color.transparent));
			smallerSquare.setShape(new RectShape());
			smallerSquare.getPaint().setColor(resources.getColor(R.color.mediumgray));
			smallerSquare.getPaint().setStrokeWidth(UIUtils.dipToPixels(resources, 2));
			smallerSquare.getPaint().setStyle(Paint.Style.STROKE);
			smallerSquare.getPaint().setAntiAlias(true);
			smallerSquare.setCornerRadius( px1 );
			smallerSquare.setCornerRadii(new float[] { px1, px1, 0, 0, 0, 0, px1, px1 } );
		
			Drawable[] layers = { largerSquare, smallerSquare };
			LayerDrawable layersList = new LayerDrawable(layers);
		
			return( layersList );
		}
		
		/**
		 * Pressed left segment: the same geometry and outline as the normal one, with the selected
		 * payment colour as fill.
		 */
		public static LayerDrawable getButtonToggleLeftPressed( Resources resources )
		{
			PaintDrawable largerSquare = new PaintDrawable(DynamicColors.getPaymentButtonSelected( resources ));
			largerSquare.setShape(new RectShape());
		
			float px1 = UIUtils.dipToPixels(resources, 6);
			largerSquare.setCornerRadius( px1 );
			largerSquare.setCornerRadii(new float[] { px1, px1, 0, 0, 0, 0, px1, px1 } );
		
			PaintDrawable smallerSquare = new PaintDrawable( resources.getColor(R.color.transparent));
			smallerSquare.setShape(new RectShape());
			smallerSquare.setCornerRadius( px1 );
			smallerSquare.setCornerRadii(new float[] { px1, px1, 0, 0, 0, 0, px1, px1 } );
			smallerSquare.getPaint().setColor(resources.getColor(R.color.mediumgray));
			smallerSquare.getPaint().setStrokeWidth(UIUtils.dipToPixels(resources, 2));
			smallerSquare.getPaint().setStyle(Paint.Style.STROKE);
			smallerSquare.getPaint().setAntiAlias(true);
		
			Drawable[] layers = { largerSquare, smallerSquare };
			LayerDrawable layersList = new LayerDrawable(layers);
		
			return( layersList );
		}
		
		/**
		 * Shows the pressed left segment only while touched. getPaymentButtonLeftBackground builds
		 * the same stacks but keyed on the selected state.
		 */
		public static Drawable getButtonToggleLeft( Resources resources )
		{
			LayerDrawable unselected = DynamicDrawables.getButtonToggleLeftNormal( resources );
			LayerDrawable selected = DynamicDrawables.getButtonToggleLeftPressed( resources );
		
			return( DynamicDrawables.createButton( unselected, selected ));
		}

		/**
		 * Mirror of the left segment: the radii { 0, 0, px1, px1, px1, px1, 0, 0 } round only the
		 * top-right and bottom-right corners.
		 */
		public static LayerDrawable getButtonToggleRightNormal( Resources resources )
		{
			PaintDrawable largerSquare = new PaintDrawable(DynamicColors.getPaymentButtonUnSelected( resources ));
			largerSquare.setShape(new RectShape());
		
			float px1 = UIUtils.dipToPixels(resources, 6);
			largerSquare.setCornerRadius( px1 );
			largerSquare.setCornerRadii(new float[] { 0, 0, px1, px1, px1, px1, 0, 0 } );
		
			PaintDrawable smallerSquare = new PaintDrawable( resources.getColor(R.color.transparent));
			smallerSquare.setShape(new RectShape());
			smallerSquare.setCornerRadius( px1 );
			smallerSquare.setCornerRadii(new float[] { 0, 0, px1, px1, px1, px1, 0, 0 } );
			smallerSquare.getPaint().setColor(resources.getColor(R.color.mediumgray));
			smallerSquare.getPaint().setStrokeWidth(UIUtils.dipToPixels(resources, 2));
			smallerSquare.getPaint().setStyle(Paint.Style.STROKE);
			smallerSquare.getPaint().setAntiAlias(true);
		
			Drawable[] layers = { largerSquare, smallerSquare };
			LayerDrawable layersList = new LayerDrawable(layers);
		
			return( layersList );
		}
		
		/**
		 * Pressed right segment: the selected payment colour with the same right-side rounding and
		 * grey outline.
		 */
		public static LayerDrawable getButtonToggleRightPressed( Resources resources )
		{
			PaintDrawable largerSquare = new PaintDrawable(DynamicColors.getPaymentButtonSelected( resources ));
			largerSquare.setShape(new RectShape());
		
			float px1 = UIUtils.dipToPixels(resources, 6);
			largerSquare.setCornerRadius( px1 );
			largerSquare.setCornerRadii(new float[] { 0, 0, px1, px1, px1, px1, 0, 0 } );
		
			PaintDrawable smallerSquare = new PaintDrawable( resources.getColor(R.color.transparent));
			smallerSquare.setShape(new RectShape());
			smallerSquare.setCornerRadius( px1 );
			smallerSquare.setCornerRadii(new float[] { 0, 0, px1, px1, px1, px1, 0, 0 } );
			smallerSquare.getPaint().setColor(resources.getColor(R.color.mediumgray));
			smallerSquare.getPaint().setStrokeWidth(UIUtils.dipToPixels(resources, 2));
			smallerSquare.getPaint().setStyle(Paint.Style.STROKE);
			smallerSquare.getPaint().setAntiAlias(true);
		
			Drawable[] layers = { largerSquare, smallerSquare };
			LayerDrawable layersList = new LayerDrawable(layers);
		
			return( layersList );
		}
		
		public static Drawable getButtonToggleRight( Resources resources )
		{
			LayerDrawable unselected = DynamicDrawables.getButtonToggleRightNormal( resources );
			LayerDrawable selected = DynamicDrawables.getButtonToggleRightPressed( resources );
		
			return( DynamicDrawables.createButton( unselected, selected ));
		}

		/**
		 * Standalone toggle: no per-corner radii are set, so setCornerRadius rounds all four
		 * corners by 6 dp, both for the fill and for the grey outline.
		 */
		public static LayerDrawable getButtonToggleNormal( Resources resources )
		{
			PaintDrawable largerSquare = new PaintDrawable(DynamicColors.getPaymentButtonUnSelected( resources ));
			largerSquare.setShape(new RectShape());
		
			float px1 = UIUtils.dipToPixels(resources, 6);
			largerSquare.setCornerRadius( px1 );
		
			PaintDrawable smallerSquare = new PaintDrawable( resources.getColor(R.color.transparent));
			smallerSquare.setShape(new RectShape());
			smallerSquare.setCornerRadius( px1 );
			smallerSquare.getPaint().setColor(resources.getColor(R.color.mediumgray));
			smallerSquare.getPaint().setStrokeWidth(UIUtils.dipToPixels(resources, 2));
			smallerSquare.getPaint().setStyle(Paint.Style.STROKE);
			smallerSquare.getPaint().setAntiAlias(true);
		
			Drawable[] layers = { largerSquare, smallerSquare };
			LayerDrawable layersList = new LayerDrawable(layers);
		
			return( layersList );
		}
		
		/**
		 * Selected-colour fill of the fully rounded standalone toggle, with the same grey outline.
		 */
		public static LayerDrawable getButtonTogglePressed( Resources resources )
		{
			PaintDrawable largerSquare = new PaintDrawable(DynamicColors.getPaymentButtonSelected( resources ));
			largerSquare.setShape(new RectShape());
		
			float px1 = UIUtils.dipToPixels(resources, 6);
			largerSquare.setCornerRadius( px1 );
		
			PaintDrawable smallerSquare = new PaintDrawable( resources.getColor(R.color.transparent));
			smallerSquare.setShape(new RectShape());
			smallerSquare.setCornerRadius( px1 );
			smallerSquare.getPaint().setColor(resources.getColor(R.color.mediumgray));
			smallerSquare.getPaint().setStrokeWidth(UIUtils.dipToPixels(resources, 2));
			smallerSquare.getPaint().setStyle(Paint.Style.STROKE);
			smallerSquare.getPaint().setAntiAlias(true);
		
			Drawable[] layers = { largerSquare, smallerSquare };
			LayerDrawable layersList = new LayerDrawable(layers);
		
			return( layersList );
		}
		
		/**
		 * Touch-driven version of the standalone toggle; getPaymentButtonSingleBackground uses the
		 * same stacks on the selected state.
		 */
		public static Drawable getButtonToggle( Resources resources )
		{
			LayerDrawable unselected = DynamicDrawables.getButtonToggleNormal( resources );
			LayerDrawable selected = DynamicDrawables.getButtonTogglePressed( resources );
		
			return( DynamicDrawables.createButton( unselected, selected ));
		}
	
		/**
		 * A middle segment has no rounded corners at all, so it joins a left and a right segment
		 * on both sides with square edges.
		 */
		public static LayerDrawable getButtonToggleMiddleNormal( Resources resources )
		{
			PaintDrawable largerSquare = new PaintDrawable(DynamicColors.getPaymentButtonUnSelected( resources ));
			largerSquare.setShape(new RectShape());
		
			PaintDrawable smallerSquare = new PaintDrawable( resources.getColor(R.color.transparent));
			smallerSquare.setShape(new RectShape());
			smallerSquare.getPaint().setColor(resources.getColor(R.color.mediumgray));
			smallerSquare.getPaint().setStrokeWidth(UIUtils.dipToPixels(resources, 2));
			smallerSquare.getPaint().setStyle(Paint.Style.STROKE);
			smallerSquare.getPaint().setAntiAlias(true);
		
			Drawable[] layers = { largerSquare, smallerSquare };
			LayerDrawable layersList = new LayerDrawable(layers);
		
			return( layersList );
		}
		
		/**
		 * Selected-colour fill of the square middle segment, with the same grey outline.
		 */
		public static LayerDrawable getButtonToggleMiddlePressed( Resources resources )
		{
			PaintDrawable largerSquare = new PaintDrawable( DynamicColors.getPaymentButtonSelected( resources ));
			largerSquare.setShape(new RectShape());
		
			PaintDrawable smallerSquare = new PaintDrawable( resources.getColor(R.color.transparent));
			smallerSquare.setShape(new RectShape());
			smallerSquare.getPaint().setColor(resources.getColor(R.color.mediumgray));
			smallerSquare.getPaint().setStrokeWidth(UIUtils.dipToPixels(resources, 2));
			smallerSquare.getPaint().setStyle(Paint.Style.STROKE);
			smallerSquare.getPaint().setAntiAlias(true);
		
			Drawable[] layers = { largerSquare, smallerSquare };
			LayerDrawable layersList = new LayerDrawable(layers);
		
			return( layersList );
		}
		
		/**
		 * Unlike the left, right and single toggles, the middle one is keyed on the selected
		 * state. It therefore matches getPaymentButtonMiddleBackground rather than switching on
		 * press.
		 */
		public static Drawable getButtonToggleMiddle( Resources resources )
		{
			LayerDrawable unselected = DynamicDrawables.getButtonToggleMiddleNormal( resources );
			LayerDrawable selected = DynamicDrawables.getButtonToggleMiddlePressed( resources );
		
			return( DynamicDrawables.createSelectableButton( unselected, selected ));
		}

		/**
		 * Left, middle and right payment backgrounds together form a segmented control. Each keeps
		 * its selected colour for as long as the view stays selected.
		 */
		public static Drawable getPaymentButtonLeftBackground( Resources resources )
		{
			LayerDrawable unselected = DynamicDrawables.getButtonToggleLeftNormal( resources );
			LayerDrawable selected = DynamicDrawables.getButtonToggleLeftPressed( resources );
		
			return( DynamicDrawables.createSelectableButton( unselected, selected ));
		}
		
		public static Drawable getPaymentButtonMiddleBackground( Resources resources )
		{
			LayerDrawable unselected = DynamicDrawables.getButtonToggleMiddleNormal( resources );
			LayerDrawable selected = DynamicDrawables.getButtonToggleMiddlePressed( resources );
		
			return( DynamicDrawables.createSelectableButton( unselected, selected ));
		}

		public static Drawable getPaymentButtonRightBackground( Resources resources )
		{
			LayerDrawable unselected = DynamicDrawables.getButtonToggleRightNormal( resources );
			LayerDrawable selected = DynamicDrawables.getButtonToggleRightPressed( resources );
		
			return( DynamicDrawables.createSelectableButton( unselected, selected ));
		}
		
		
		/**
		 * Selected-state version of the fully rounded toggle, for a payment option that stands
		 * alone.
		 */
		public static Drawable getPaymentButtonSingleBackground( Resources resources )
		{
			LayerDrawable unselected = DynamicDrawables.getButtonToggleNormal( resources );
			LayerDrawable selected = DynamicDrawables.getButtonTogglePressed( resources );
		
			return( DynamicDrawables.createSelectableButton( unselected, selected ));
		}
		
		/**
		 * Home-screen buttons use the component background colour when idle, and share the
		 * standard pressed fill and stroke with getButtonStandard.
		 */
		public static Drawable getButtonHomeScreen(Resources resource) {
			LayerDrawable normalState = getButtonHomeScreenNormal(resource);
			LayerDrawable pressedState = getButtonHomeScreenPressed(resource);
			return createButton(normalState, pressedState);
		}

		public static LayerDrawable getButtonHomeScreenNormal(Resources resource) {

			return createDrawable(resource,
					DynamicColors.getComponentBackgroundColor(resource),
					DynamicColors.getStandardButtonStrokeColor(resource));
		}

		public static LayerDrawable getButtonHomeScreenPressed(Resources resource) {

			return createDrawable(resource,
					DynamicColors.getStandardButtonBackgroundSelectedColor(resource),
					DynamicColors.getStandardButtonStrokeColor(resource));
		}
		
		/**
		 * A single sd instance serves the pressed, selected and focused states, so all three look
		 * the same. Any other state falls to the transparent wildcard, leaving the list row
		 * background visible.
		 */
		public static Drawable getListSelectorShape(Resources resource) {

			UbiShapeDrawable sd = new UbiShapeDrawable(new RectShape(),
					DynamicColors.getListSelectorColor(resource),
					DynamicColors.getListSelectorColor(resource), 0);

			StateListDrawable button = new StateListDrawable();
			button.addState(new int[] { android.R.attr.state_pressed }, sd);
			button.addState(new int[] { android.R.attr.state_selected }, sd);
			button.addState(new int[] { android.R.attr.state_focused }, sd);
			button.addState(StateSet.WILD_CARD, new ColorDrawable(
					resource.getColor(R.color.transparent)));

			return button;
		}
		
		/**
		 * The lint suppression covers Gravity.START.
		 */
		@SuppressLint("InlinedApi")
		public static ClipDrawable getHorizontalProgressBarDrawable(Resources resource) {

			int coolor = DynamicColors
					.getActionButtonBackgroundUnSelectedColor(resource);
			// The corner radii of 5 are raw pixels, not dp, so the rounding looks smaller on
			// denser screens.
			ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(
					new float[] { 5, 5, 5, 5, 5, 5, 5, 5 }, null, null));
			pgDrawable.getPaint().setColor(coolor);

			// ClipDrawable reveals its child in proportion to its level, which runs from 0 to
			// 10000. With START gravity and HORIZONTAL orientation, level 2500 shows the leading
			// quarter of the bar, and level 0 shows nothing.
			ClipDrawable progress1 = new ClipDrawable(pgDrawable,
					Gravity.START,
					ClipDrawable.HORIZONTAL);

			return progress1;

		}
		
		/**
		 * thickness is in pixels and sets both the intrinsic height and the stroke width. The
		 * intrinsic width is the full screen width from UIUtils.
		 */
		public static Drawable createLine(int colorFill, int thickness) {

		      Drawable     d  = null;
		      
		      ShapeDrawable sd = new ShapeDrawable(new RectShape());
		      sd.setIntrinsicHeight(thickness);
		      sd.setIntrinsicWidth(UIUtils.getScreenWidth());
		      Paint fgPaintSel = sd.getPaint();
		      fgPaintSel.setColor(colorFill);
		      // With STROKE style the rectangle's outline is painted rather than filled. The half
		      // of the stroke that falls outside the bounds may be clipped.
		      fgPaintSel.setStyle(Paint.Style.STROKE);
		      fgPaintSel.setStrokeWidth(thickness);
		      d = sd;
		      
		      return( d );
		}
		
		/**
		 * A coloured 50 dp oval with the right-arrow bitmap layered on top, built like
		 * getReferralsPeople.
		 */
		public static Drawable getRightArrowDrawable(Resources resource)
		{
		    ShapeDrawable oval = new ShapeDrawable(new OvalShape());
		    int circleSize = UIUtils.dipToPixels(resource, 50);

		    oval.setBounds(0, 0, circleSize, circleSize);

		    // you can change the color from here
		    oval.getPaint().setColor( DynamicColors.getColouredItem(resource));

		    Bitmap bitmapOrg  = BitmapFactory.decodeResource(resource,R.drawable.right_arrow); 

		    Drawable drawable  = new BitmapDrawable( bitmapOrg );
		    Drawable[] layers = { oval, drawable };
		    LayerDrawable layersList = new LayerDrawable(layers);
		    return layersList;
		}
		
		/**
		 * A BitmapDrawable hands back its own bitmap without redrawing it. Any other drawable is
		 * drawn into a new 50 by 50 pixel ARGB_8888 bitmap, whatever its intrinsic size.
		 */
		public static Bitmap drawableToBitmap(Drawable drawable)
		{
		    Bitmap bitmap;

		    if (drawable instanceof BitmapDrawable)
		    {
		        bitmap = ((BitmapDrawable)drawable).getBitmap();
		    }
		    else
		    {
		        bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		        Canvas canvas = new Canvas(bitmap);
		        // This resets the bounds of the caller's drawable to the 50 pixel square, and the
		        // change remains after the call returns.
		        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		        drawable.draw(canvas);
		    }

		    return bitmap;
		}
		
		/**
		 * Draws text in the icon font in grey onto a new bitmap and wraps it. size sets both the
		 * text size and the bitmap height in pixels.
		 */
		public static BitmapDrawable getDrawableWith( String text , int size)
		{
			Paint paint = new Paint();
			paint.setTypeface( IconFontUtils.getIconFontTypeface());
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.GRAY);
			paint.setTextSize(size);
			float textWidth = paint.measureText(text);
			
			// The measured width is in pixels, and is compared with 50 dp converted to pixels.
			// Text narrower than 50 dp gets a 50 dp wide bitmap; wider text keeps its own width.
			if( textWidth <= UIUtils.dipToPixels(MellabexLib.app.getResources(), 50) )
				textWidth = UIUtils.dipToPixels(MellabexLib.app.getResources(), 50);
			
			
			// Bitmap height is size in pixels. size must be above zero, or createBitmap throws
			// IllegalArgumentException. MellabexLib.app must be set before this is called.
			Bitmap bitmap = Bitmap.createBitmap((int) (textWidth), size, Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(bitmap);
			// The y argument is the text baseline. Placing it at the bitmap height puts glyphs on
			// the bottom edge, so any part below the baseline falls outside the bitmap. Text
			// starts at x 0 and, in a wider bitmap, leaves spare width on the right.
			canvas.drawText(text, 0, bitmap.getHeight(), paint);
			return new BitmapDrawable(bitmap);
		}
		
		/**
		 * Same layout as getDrawableWith, but the text takes the coloured text colour from
		 * DynamicColors. The width rule gives a floor of 50 dp: at a density of 2, a 30 pixel wide
		 * text yields a 100 pixel wide bitmap.
		 */
		public static BitmapDrawable getHighLightedDrawableWith( String text , int size)
		{
			Paint paint = new Paint();
			paint.setTypeface( IconFontUtils.getIconFontTypeface());
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(DynamicColors.getColoredTextColor(MellabexLib.app.getResources()));
			paint.setTextSize(size);
			float textWidth = paint.measureText(text);
			
			if( textWidth <= UIUtils.dipToPixels(MellabexLib.app.getResources(), 50) )
				textWidth = UIUtils.dipToPixels(MellabexLib.app.getResources(), 50);
			
			
			// As in getDrawableWith, size must be above zero here, or createBitmap throws.
			Bitmap bitmap = Bitmap.createBitmap((int) (textWidth), size, Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(bitmap);
			canvas.drawText(text, 0, bitmap.getHeight(), paint);
			return new BitmapDrawable(bitmap);
		}
		
		/**
		 * Shows the disabled-button colour only while pressed, otherwise a transparent
		 * ColorDrawable, so the button is invisible until touched.
		 */
		public static Drawable getButtonTransparent( Resources resources )
		{
			StateListDrawable button = new StateListDrawable();

			button.addState( new int[] { android.R.attr.state_pressed }, 
				new ColorDrawable(
					DynamicColors.getDisabledButtonColor( resources )));
		
			button.addState(
				StateSet.WILD_CARD, 
				new ColorDrawable(resources.getColor(R.color.transparent)));
		
			return( button );
		} 
		
		
		/**
		 * Both layers start transparent. Only the upper layer draws anything: a 2 dp outline with
		 * 6 dp rounded corners in the unselected action-button colour, so the result is a border
		 * with an empty inside.
		 */
		public static Drawable getBoxWhiteActionButtonBorder( Resources resources )
		{
			PaintDrawable largerSquare = new PaintDrawable(resources.getColor(R.color.transparent));
			largerSquare.setShape(new RectShape());
		
			float px1 = UIUtils.dipToPixels(resources, 6);
			largerSquare.setCornerRadius( px1 );
		
			PaintDrawable smallerSquare = new PaintDrawable( resources.getColor(R.color.transparent));
			smallerSquare.setShape(new RectShape());
			smallerSquare.setCornerRadius( px1 );
			smallerSquare.getPaint().setColor( DynamicColors.getActionButtonBackgroundUnSelectedColor( resources ));
			smallerSquare.getPaint().setStrokeWidth(UIUtils.dipToPixels(resources, 2));
			smallerSquare.getPaint().setStyle(Paint.Style.STROKE);
			smallerSquare.getPaint().setAntiAlias(true);
		
			Drawable[] layers = { largerSquare, smallerSquare };
			LayerDrawable layersList = new LayerDrawable(layers);
		
			return( layersList );
		}
		 
		 /**
		  * Draws its shape twice per frame, first with the inherited paint as fill and then with a
		  * separate stroke paint, giving a border of a different colour and width over the fill.
		  */
		 private static class UbiShapeDrawable extends ShapeDrawable {
		        Paint fillpaint, strokepaint;

		        public UbiShapeDrawable(Shape s, int fillColor, int strokeColor, int width)
		        {
		            super(s);
		            fillpaint = getPaint();
		            // The stroke paint is copied from the fill paint at this moment. Changes made
		            // afterwards through getPaint() affect only the fill pass, and strokepaint can
		            // only be changed through this field.
		            strokepaint = new Paint(fillpaint);
		            strokepaint.setStyle(Paint.Style.STROKE);
		            strokepaint.setStrokeWidth(width);
		            strokepaint.setColor(strokeColor);
		            fillpaint.setColor(fillColor);
		        }

		        /**
		         * The parameter fillpaint hides the field of the same name; ShapeDrawable passes
		         * in its own paint, which is the one getPaint() returns. Drawing the fill first
		         * and the stroke second keeps the border on top.
		         */
		        @Override
		        protected void onDraw(Shape shape, Canvas canvas, Paint fillpaint)
		        {
		            shape.draw(canvas, fillpaint);
		            shape.draw(canvas, strokepaint);
		        }
		    }
}
