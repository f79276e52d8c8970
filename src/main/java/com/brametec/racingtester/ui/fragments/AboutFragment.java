package com.brametec.racingtester.ui.fragments;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.brametec.racingtester.R;

/**
 Fragment que muestra las opciones del menú "Acerca de" , como datos de la aplicación, soporte, desarrollador, etc.
 */
public class AboutFragment extends PreferenceFragment {

    /**
     Un interfaz que deben implementar las actividades que contengan este fragment.
     */
    public interface AboutCallbacks {

        /**
         @return El texto que se muestra como resumen de la opción de anuncios.
         */
        public String getAdStatus();
        /**
         Invocado cuando el usuario pincha en el número de versión.
         */
        public void onVersionClick();

        /**
         Invocado cuando el usuario pincha en la opción "Developer".
         */
        public void onDeveloperClick();

        /**
         Invocado cuando el usuario pincha en la opción "Rate this app".
         */
        public void onRateAppClick();

        /**
         Invocado cuando el usuario pincha en la opción "More Apps".
         */
        public void onMoreAppsClick();

        /**
         Invocado cuando el usuario pincha en la opción "Support".
         */
        public void onSupportClick();

        /**
         Invocado cuando el usuario pincha en la información sobre ser usuario Premium.
         */
        public void onPremiumUserClick();
    }

    // private data
    private AboutCallbacks callbacks;

    /**
     * Asigna el valor de cada preferencia.
     *
     * @param key
     *          El identificador del item.
     * @param summary
     *          El valor que se le asignará al item
     */
    private void setPreferenceSummary(int key, String summary){
        // The key must name a preference loaded from about_settings; findPreference returns null
        // otherwise and setSummary then throws.
        Preference preference = findPreference(getString(key));
        preference.setSummary(summary);
    }

    /**
     * Vinculamos los items del activity a las acciones que deben desencadenar.
     */
    private void bindPreferenceListeners(){

        // Every lookup here needs addPreferencesFromResource to have run first, which is why
        // onCreate calls this only after loading the XML.
        PreferenceCategory general = (PreferenceCategory)findPreference(getString(R.string.general));
        general.findPreference(getString(R.string.appVersion)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                callbacks.onVersionClick();
                // Returning true marks the click as handled, so the preference's own default click
                // handling is skipped.
                return true;
            }
        });
        general.findPreference(getString(R.string.developer)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                callbacks.onDeveloperClick();
                return true;
            }
        });
        // Premium user lives inside the ads category; refreshSummaries sets the ad status on this
        // item, as a category shows no summary.
        PreferenceCategory ads = (PreferenceCategory)findPreference(getString(R.string.ads));
        ads.findPreference(getString(R.string.premiumUser)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                callbacks.onPremiumUserClick();
                return true;
            }
        });

        PreferenceCategory feedback = (PreferenceCategory)findPreference(getString(R.string.feedback));
        feedback.findPreference(getString(R.string.support)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                callbacks.onSupportClick();
                return true;
            }
        });
        feedback.findPreference(getString(R.string.rateApp)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                callbacks.onRateAppClick();
                return true;
            }
        });
        feedback.findPreference(getString(R.string.moreApps)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                callbacks.onMoreAppsClick();
                return true;
            }
        });

    }

    /**
     Actualizamos todos los valores de los opciones de configuración del fragment.
     */
    public void refreshSummaries(){
        // version
        String appVersion = "";
        // If the package lookup fails, the exception is swallowed and the version summary is set
        // to empty text instead of aborting the refresh.
        try {
            appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException exception){ }
        setPreferenceSummary(R.string.appVersion, appVersion);
        // ads
        setPreferenceSummary(R.string.premiumUser, callbacks.getAdStatus());
    }

    /**
     * The host activity must implement AboutCallbacks; the cast below throws ClassCastException
     * otherwise.
     */
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        // Callbacks
        callbacks = (AboutCallbacks)activity;
    }

    /**
     * Android attaches before it creates, so callbacks is already set when refreshSummaries asks
     * for the ad status. The preferences must be loaded before listeners are bound or summaries
     * set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.about_settings);

        // Bind the preferences
        bindPreferenceListeners();

        // Update the views
        refreshSummaries();
    }

    /**
     * A no-op implementation replaces the activity so that a late click or a refreshSummaries call
     * after detach neither reaches the old activity nor fails on null.
     */
    @Override
    public void onDetach(){
        super.onDetach();

        // Reset callbacks
        callbacks = new NullAboutCallbacks();
    }

    /**
     * Ignores every click and reports an empty ad status.
     */
    private static class NullAboutCallbacks implements AboutCallbacks {
        @Override
        public String getAdStatus() { return ""; }

        @Override
        public void onPremiumUserClick() {

        }

        @Override
        public void onVersionClick() {

        }

        @Override
        public void onDeveloperClick() {

        }

        @Override
        public void onRateAppClick() {

        }

        @Override
        public void onMoreAppsClick() {

        }

        @Override
        public void onSupportClick() {

        }
    }

}
