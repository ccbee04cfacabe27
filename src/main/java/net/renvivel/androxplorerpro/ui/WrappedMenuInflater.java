/*
 * Menu inflater that first scans the same menu resource and records in the helper the item ids
 * declared to show as actions, then delegates to the wrapped inflater. Only items marked always or
 * ifRoom are recorded, and the menu itself is built entirely by the wrapped inflater.
 */
package net.renvivel.androxplorerpro.ui;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WrappedMenuInflater  extends MenuInflater
{
	 MenuInflater inflater;

	 final ActionBarHelper helper;

	 public WrappedMenuInflater(ActionBarHelper actionBarHelper, Context context, MenuInflater inflater)
	 {
		 super(context);
		 helper = actionBarHelper;
		 this.inflater = inflater;
	 }

	 // Collects the ids of menu items declared to be shown as actions.
	 private void inflateMenuIds(int resId)
	 {
		 XmlResourceParser parser = null;

		 try {
			 parser = helper.activity.getResources().getXml(resId);

			 int eventType = parser.getEventType();
			 boolean reachedEndOfMenu = false;

			 while (!reachedEndOfMenu) {
				 switch (eventType) {
					 case XmlPullParser.START_TAG:
						 if (parser.getName().equals("item")) {
							 // Items without an android:id resolve to 0 and are skipped.
							 int itemId = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0);

							 if (itemId != 0) {
								 // A missing showAsAction attribute yields -1, which matches
								 // neither accepted value.
								 int showAsAction = parser.getAttributeIntValue("http://schemas.android.com/apk/res/android",
										 "showAsAction", -1);

								 if (showAsAction == MenuItem.SHOW_AS_ACTION_ALWAYS || showAsAction == MenuItem.SHOW_AS_ACTION_IF_ROOM) {
									 helper.visibleItemIds.add(itemId);
								 }
							 }
						 }
						 break;

					 case XmlPullParser.END_DOCUMENT:
						 reachedEndOfMenu = true;
						 break;
				 }

				 // Advancing after every event, including ones not handled above, keeps the loop
				 // moving towards END_DOCUMENT.
				 eventType = parser.next();
			 }

		 } catch (XmlPullParserException e) {
			 // Parse and read errors both surface as InflateException, and the parser is closed in
			 // every case.
			 throw new InflateException("Error inflating menu XML", e);
		 } catch (IOException e) {
			 throw new InflateException("Error inflating menu XML", e);
		 } finally {
			 if (parser != null) {
				 parser.close();
			 }
		 }
	 }

	 @Override
	 public void inflate(int menuRes, Menu menu) {
		 // Ids are recorded before the wrapped inflater builds the menu.
		 inflateMenuIds(menuRes);
		 inflater.inflate(menuRes, menu);
	 }
}
