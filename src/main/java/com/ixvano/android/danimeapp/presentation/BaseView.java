package com.ixvano.android.danimeapp.presentation;

/**
 * View side of a screen's contract. The presenter hands itself to its view on creation.
 *
 * @param <T> the presenter type the contract names
 */
public interface BaseView<T> {
    /**
     * Takes the presenter; the views keep it under their own type.
     *
     * @param presenter the presenter of this view
     */
    void setPresenter(Object presenter);
}
