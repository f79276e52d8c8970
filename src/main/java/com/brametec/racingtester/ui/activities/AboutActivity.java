/*
 * Shows the app's about screen and carries out the actions that AboutFragment reports through
 * AboutCallbacks. Each View-taking handler forwards to the matching callback, so a button and the
 * fragment end up in the same code. Those callbacks open the store or web listing, open the
 * developer page, start an email chooser or show info dialogs. The premium state from BaseActivity
 * picks the ad label and decides whether a purchase starts. The GPS receiver turns state codes 1
 * to 3 into short toasts.
 */
package com.brametec.racingtester.ui.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.brametec.racingtester.R;
import com.brametec.racingtester.ui.activities.base.BaseActivity;
import com.brametec.racingtester.ui.fragments.AboutFragment;

/**
 * Activity that contains the information about the application, shown through the fragment
 * {@link AboutFragment}.
 */

public class AboutActivity extends BaseActivity implements AboutFragment.AboutCallbacks {
	/**
	 * Reports whether the store package is installed and its label is not "Market". A missing
	 * package throws NameNotFoundException, which is read as not installed.
	 */
	private static boolean isPlayStoreInstalled( Context context ) {
		PackageManager pm = context.getPackageManager();
		boolean appInstalled;

		try {
			String label = (String) pm.getPackageInfo( "com.android.vending", PackageManager.GET_ACTIVITIES ).applicationInfo
					.loadLabel( pm );
			appInstalled = ( label != null && !label.equals( "Market" ) );
		} catch( PackageManager.NameNotFoundException e ) {
			appInstalled = false;
		}

		return appInstalled;
	}
	public void bContact( View v ) {
		onSupportClick();
	}

	public void bMoreApps( View v ) {
		onMoreAppsClick();
	}

	public void bRateApp( View v ) {
		onRateAppClick();
	}

	@Override
	public String getAdStatus() {
		// Premium users see the purchased label, and everyone else sees the remove-ads prompt.
		return isPremium() ? getString( R.string.adsPurchased ) : getString( R.string.removeAds );
	}

	@Override
	public void onPremiumUserClick() {
		// Tapping does nothing once premium, so a second purchase never starts.
		if( !isPremium() ) startPurchase();
	}

	@Override
	public void onVersionClick() {
		// Builds two bullet entries, each a label line followed by a tab-indented value: first the
		// package name, then the fixed build date string.
		StringBuilder sb = new StringBuilder();
		sb.append( "\u00b7" ).append( getString( R.string.packageName ) );
		sb.append( ":\n\t" );
		sb.append( getPackageName() );
		sb.append( "\n\u00b7" ).append( getString( R.string.buildDate ) );
		sb.append( ":\n\t" );
		sb.append( "13/07/2017" );
		new AlertDialog.Builder( context ).setMessage( sb ).setPositiveButton( android.R.string.ok, null ).create()
				.show();
	}

	@Override
	public void onDeveloperClick() {
		new AlertDialog.Builder( context ).setMessage( R.string.aboutText )
				.setPositiveButton( android.R.string.ok, null ).create().show();
	}

	@Override
	public void onRateAppClick() {
		// The market: scheme opens the store app directly, and the https form is for devices
		// judged to have no store.
		final String prefix = isPlayStoreInstalled( context ) ? "market://details?id=" : "https://play.google.com/store/apps/details?id=";

		try {
			Uri target = Uri.parse( prefix + context.getPackageName() );
			Intent intent = new Intent( Intent.ACTION_VIEW, target );
			context.startActivity( intent );
		} catch( ActivityNotFoundException e ) {
			Uri target = Uri.parse( "https://play.google.com/store/apps/details?id=" + context.getPackageName() );
			Intent intent = new Intent( Intent.ACTION_VIEW, target );
			context.startActivity( intent );
		}
	}

	@Override
	public void onMoreAppsClick() {
		// The space is already percent-encoded because the id goes straight into the query string.
		String developer = "Example%20Developer";
		String url = "https://play.google.com/store/apps/developer?id=" + developer;
		Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
		context.startActivity( i );
	}

	@Override
	public void onCreate( Bundle savedInstance ) {
		super.onCreate( savedInstance );
		setContentView( R.layout.activity_about );
		// The cast assumes the layout's fragment_settings slot holds an AboutFragment. It has to
		// come after setContentView, because the fragment exists only once the layout is inflated.
		AboutFragment content = (AboutFragment) getFragmentManager().findFragmentById( R.id.fragment_settings );
		content.refreshSummaries();
	}

	@Override
	public void onSupportClick() {
		// A mailto URI with to and subject query parts fills in the recipient and subject. The
		// chooser makes the user pick a mail client.
		Intent send = new Intent();
		send.setAction( Intent.ACTION_VIEW );
		send.setData( Uri.parse( "mailto:?to=" + getString( R.string.contact ) + "&subject="
				+ getText( R.string.subject ) ) );
		startActivity( Intent.createChooser( send, getText( R.string.mailClient ) ) );
	}

	@Override
	protected BroadcastReceiver createGpsReceiver() {
		return new BroadcastReceiver() {
			public void onReceive( Context context, Intent intent ) {
				// GPS state codes: 1 turned on, 2 position fixed, 3 fix lost
				switch( intent.getIntExtra( "com.brametec.racingtester.gps state", -1 ) ) {
				case 1:
					Toast.makeText( context, getResources().getString( R.string.toastGpsOn ), Toast.LENGTH_SHORT ).show();
					break;

				case 2:
					Toast.makeText( context, getResources().getString( R.string.toastGpsFixed ), Toast.LENGTH_SHORT )
							.show();
					break;

				case 3:
					Toast.makeText( context, getResources().getString( R.string.toastGpsLoosed ), Toast.LENGTH_SHORT )
							.show();
					break;
				}
			}
		};
	}
}
