/*
 * Base for the card fragments, reaching the host activity for the DAO, image manager, dialogs,
 * preferences and card-change notifications. Most helpers cast getActivity() to
 * CardStorageActivity and need that host. getDAO also accepts CardViewActivity, and
 * getImageManager needs a host implementing imageManagerProvider. Its own CardSetChangeListener
 * methods only log.
 */
package com.jaltatec.cardstorage.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;
import com.jaltatec.cardstorage.CardStorageActivity;
import com.jaltatec.cardstorage.CardViewActivity;
import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.cardstorage.interfaces.CardSetChangeListener;
import com.jaltatec.cardstorage.persistence.DAO;
import com.jaltatec.cardstorage.util.ToastHelper;
import com.jaltatec.imagemanager.ImageManager;
import com.testflightapp.lib.TestFlight;

public class DataFragment extends SherlockFragment implements CardSetChangeListener {

    /**
     * Argument keys shared by subclasses.
     */
    protected static final String ATTRIBUTE_LAUNCH_MODE = "launch_mode";
    protected static final String ATTRIBUTE_CARD = "card";
    protected static final String ATTRIBUTE_SHOW_OPTIONS_MENU = "show_options_menu";

    protected DAO getDAO() {
        // Returns null when detached, or when the host is neither of the two activity types.
        DAO dao = null;
        Activity activity = getActivity();
        if (activity instanceof CardStorageActivity) {
            dao = ((CardStorageActivity) getActivity()).getDao();
        } else if (activity instanceof CardViewActivity) {
            dao = ((CardViewActivity) getActivity()).getDao();
        }
        return dao;
    }

    protected CardStorageActivity getMainActivity() {
        // The cast throws ClassCastException under any other host activity.
        return (CardStorageActivity) getActivity();
    }

    /**
     * Forwards to the main activity's listener, not to this fragment's own onCardCreated.
     */
    protected void alarmCardCreated(Card card) {
        getMainActivity().onCardCreated(card);
    }

    protected void alarmCardEdited(Card card) {
        getMainActivity().onCardEdited(card);
    }

    protected void alarmCardDeleted(Card card) {
        getMainActivity().onCardDeleted(card);
    }

    protected void showToast(ToastHelper.ToastType type, int msgId) {
        ToastHelper.showToast(type, msgId);
    }

    protected ImageManager getImageManager() {
        // The host must implement imageManagerProvider, or the cast throws.
        return ((imageManagerProvider) getActivity()).getImageManager();
    }

    public void closeSoftPanel(View v) {
        getMainActivity().forceCloseSoftKeyboard(v);
    }

    protected SharedPreferences getPreferences() {
        return getMainActivity().getSharedPreferences();
    }

    protected void showMessageDialog(int titleResId, int messageResId) {
        getMainActivity().showMessageDialog(titleResId, messageResId);
    }

    protected void openCardViewFragment(Card card) {
        getMainActivity().showCard(card);
    }

    @Override
    public void onCardCreated(Card card) {
        // Logging only, through TestFlight, using the card's toString.
        TestFlight.log("New card created " + card.toString());
    }

    @Override
    public void onCardEdited(Card card) {
        TestFlight.log("Card successfully edited " + card.toString());
    }

    @Override
    public void onCardDeleted(Card card) {
        TestFlight.log("Card was deleted " + card.toString());
    }

    /**
     * Implemented by host activities that supply the shared ImageManager.
     */
    public interface imageManagerProvider {
        public ImageManager getImageManager();
    }
}
