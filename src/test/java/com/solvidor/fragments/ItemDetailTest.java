/*
 * Checks the detail pages opened from an ad list: their fields, map, seller info and swiping, the
 * photo gallery, the seller's other ads with load-more and refresh, the call, SMS and share
 * intents, and hidden contacts across a rotation. shown idles the main looper and returns the
 * fragment in the category container, which each step of navigation replaces. openGallery builds
 * on shown to return the gallery's first photo once it has loaded. Each test calls configure and
 * setLocation("XA", "0") before browsing, either directly or through sellersAds.
 */
package com.solvidor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.StandInTest;
import com.solvidor.activities.ItemBrowse;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** An ad's detail pages, its photos, the seller's other ads, call, SMS and share. */
public class ItemDetailTest extends StandInTest {

	static Fragment shown(ItemBrowse browse) {
		// Idling first lets pending fragment transactions commit, so the container holds the
		// fragment just navigated to.
		shadowOf(Looper.getMainLooper()).idle();
		return browse.getSupportFragmentManager().findFragmentById(R.id.layout_category_fragment);
	}

	/** Taps the page's ad image; returns the image that the gallery's first page shows, once loaded. */
	static ImageGalleryFragment openGallery(ItemBrowse browse, View page) {
		page.findViewById(R.id.item_image).performClick();
		// Tapping the image replaces the detail with the gallery pager in the same container.
		ImageGalleryPagerFragment gallery = (ImageGalleryPagerFragment) shown(browse);
		// getFragments is null until the pager has added its child fragments, so it is waited for
		// before get(0).
		waitFor(() -> gallery.getChildFragmentManager().getFragments() != null);
		ImageGalleryFragment photo = (ImageGalleryFragment) gallery.getChildFragmentManager().getFragments().get(0);
		// The photo is checked only after its ImageView has a drawable, that is, after the image
		// has loaded.
		waitFor(() -> ((ImageView) photo.getView().findViewById(R.id.gallery_image)).getDrawable() != null);
		return photo;
	}

	@Test
	public void aRowOpensTheAdsDetailWithItsMapAndSellerAndSwipingShowsTheNext() {
		configure();
		setLocation("XA", "0");
		ItemBrowse browse = browse("0", "All");
		View page = openAd(browse, 1);
		assertEquals("Red hatchback", text(page, R.id.ad_title));
		assertEquals("$4,500", text(page, R.id.txt_ad_price));
		assertEquals("North City, North Province", text(page, R.id.txt_ad_location));
		assertTrue(page.findViewById(R.id.details_layout).isShown());

		page.findViewById(R.id.txt_view_map).performClick();
		// The map image is fetched only after View map is tapped, so its drawable is waited for.
		waitFor(() -> ((ImageView) page.findViewById(R.id.img_ad_location_map)).getDrawable() != null);
		page.findViewById(R.id.txt_view_user_info).performClick();
		assertTrue(page.findViewById(R.id.user_info_layout).isShown());
		assertEquals("Jo Seller", text(page, R.id.txt_username));

		((ViewPager) browse.findViewById(R.id.detail_pager)).setCurrentItem(1);
		// Pager index 1 is the next ad in list order. page(browse) reads the page now current, not
		// the old view.
		assertEquals("Touring motorbike", text(page(browse), R.id.ad_title));
	}

	@Test
	public void theAdsImageOpensTheGalleryOnItsPhotos() {
		configure();
		setLocation("XA", "0");
		ItemBrowse browse = browse("0", "All");
		ImageGalleryFragment photo = openGallery(browse, openAd(browse, 1));
		assertEquals("images/ads/501/1.jpg", photo.getArguments().getString("IMAGE_URL"));
	}

	@Test
	public void theSellersAdCountOpensTheirOtherAdsWhoseRowsOpenTheirDetail() {
		configure();
		setLocation("XA", "0");
		ItemBrowse browse = browse("21", "Apartments");
		View page = openAd(browse, 1);
		// In category 21, row 1 is an ad whose seller has two ads. Tapping the count replaces the
		// detail with that seller's ads, headed by the seller's name.
		assertEquals("2 Ads", text(page, R.id.txt_user_ads_count));
		page.findViewById(R.id.txt_user_ads_count).performClick();
		Fragment userAds = shown(browse);
		waitFor(() -> titles(browse).size() == 2);
		assertEquals("Sam Buyer", text(userAds.getView(), R.id.txt_username));
		assertEquals(Arrays.asList("Two-room apartment", "Delivery driver wanted"), titles(browse));

		// A row of the seller's list opens its own detail; row 2 is the second of the two.
		assertEquals("Delivery driver wanted", text(openAd(browse, 2), R.id.ad_title));
	}

	@Test
	public void callSmsAndShareCarryTheSellersPhoneAndTheAdsLink() {
		configure();
		setLocation("XA", "0");
		ItemBrowse browse = browse("0", "All");
		View page = openAd(browse, 1);
		page.findViewById(R.id.btn_call).performClick();
		// getNextStartedActivity consumes each started Intent, so the following call sees the SMS
		// Intent and not the call.
		Intent call = shadowOf(browse).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:5550100"), call.getData());
		page.findViewById(R.id.btn_sms).performClick();
		assertEquals(Uri.parse("sms:5550100"), shadowOf(browse).getNextStartedActivity().getData());

		// Share is the item at Menu.FIRST + 1. The activity it starts carries the ACTION_SEND
		// Intent in EXTRA_INTENT, which holds the ad's link for id 501 and its title as subject.
		optionsMenu(browse).performIdentifierAction(android.view.Menu.FIRST + 1, 0); // Share
		Intent share = shadowOf(browse).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("https://demo.listings.example/index.php?option=com_listbingo&view=ad&id=501",
				share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Red hatchback", share.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void aSellerWhoHidesContactsGetsNeitherCallNorSmsButMessagesAlsoAfterARotation() {
		configure();
		setLocation("XA", "0");
		// The ActivityController is kept so that configurationChange can be applied to this same
		// screen.
		ActivityController<ItemBrowse> screen = Robolectric.buildActivity(ItemBrowse.class, new Intent(
				RuntimeEnvironment.getApplication(), ItemBrowse.class).putExtra("catId", "21").putExtra("categoryName", "Apartments")).setup();
		waitFor(() -> screen.get().findViewById(R.id.ads_display_listview).isShown());
		View page = openAd(screen.get(), 1);
		assertEquals("Two-room apartment", text(page, R.id.ad_title));
		page.findViewById(R.id.txt_view_user_info).performClick();
		// This seller's email, call and SMS stay hidden, and only the message button is shown.
		assertFalse(page.findViewById(R.id.txt_useremail).isShown());
		assertFalse(page.findViewById(R.id.btn_call).isShown());
		assertFalse(page.findViewById(R.id.btn_sms).isShown());
		assertTrue(page.findViewById(R.id.btn_pms).isShown());

		Configuration landscape = new Configuration(screen.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		screen.configurationChange(landscape);
		shadowOf(Looper.getMainLooper()).idle();
		// After the change the page is read again through screen.get(), and call and SMS must
		// still be hidden.
		assertEquals("Two-room apartment", text(page(screen.get()), R.id.ad_title));
		assertFalse(page(screen.get()).findViewById(R.id.btn_call).isShown());
		assertFalse(page(screen.get()).findViewById(R.id.btn_sms).isShown());
	}

	/** Opens the first car's detail and its seller's ads (Jo's: three, two a page); returns the screen once page 1 is shown. */
	private static ItemBrowse sellersAds() {
		configure();
		setLocation("XA", "0");
		ItemBrowse browse = browse("11", "Cars");
		openAd(browse, 1).findViewById(R.id.txt_user_ads_count).performClick();
		// Two rows, one page of the seller's three ads, mark page one as loaded.
		waitFor(() -> titles(browse).size() == 2);
		return browse;
	}

	@Test
	public void aRefreshOfTheSellersAdsDuringLoadMoreShowsPageOneWithoutAnError() {
		ItemBrowse browse = sellersAds();
		synchronized (server.store) { // the server answers only after both taps
			// The load-more tap comes first and the refresh second. The list must still end at
			// page one's two rows, with no loading-error toast.
			tapListEnd(browse, true);
			tapListEnd(browse, false);
		}
		TextView header = (TextView) ((ListView) browse.findViewById(R.id.ads_display_listview)).getChildAt(0);
		waitFor(() -> header.getText().equals("Tap to refresh"));

		assertEquals(2, titles(browse).size());
		assertFalse(ShadowToast.showedToast(browse.getString(R.string.error_loading_page)));
	}

	@Test
	public void theGalleryOfASellersAdShowsThatAdsPhotos() {
		ItemBrowse browse = sellersAds();
		// Loading the next page makes three rows, and row 3 is ad 505, whose gallery must show its
		// own photo and not that of the ad opened first.
		tapListEnd(browse, true);
		waitFor(() -> titles(browse).size() == 3);

		ImageGalleryFragment photo = openGallery(browse, openAd(browse, 3));
		assertEquals("images/ads/505/1.png", photo.getArguments().getString("IMAGE_URL"));
	}
}
