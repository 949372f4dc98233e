/*
 * Fragment bound to one card data object. create() builds a subclass by reflection, stores the
 * accessory id and card type in its arguments and hands it the data directly. After recreation
 * only the arguments survive, so onViewInflated restores both values, and getCardData() uses them
 * to look the card up again in HomeCardsManager.
 */
package app.ui.base;

import android.os.Bundle;
import android.view.View;

import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.ui.dashboard.data.card.home.HomeCardsManager;

import app.log.AppLog;

public abstract class CardFragment<T extends BaseCardData> extends ContentFragment<T> {

    private String accessoryId;

    private int cardType;

    private T cardData;

    public static class CardDataException extends Exception {

        public CardDataException(String msg) {
            super(msg);
        }

    }

    /**
     * Returns null if instantiation fails or cardData is null, because the resulting exceptions
     * are caught. The caller's bundle is copied, not changed, and the two card keys override any
     * same-named entries.
     */
    public static <C extends CardFragment<T>, T extends BaseCardData> C create(Class<C> clazz,
            T cardData, Bundle args) {
        C fragment = null;
        try {
            fragment = clazz.newInstance();
            Bundle newArgs = new Bundle();
            if (args != null) {
                newArgs.putAll(args);
            }
            newArgs.putString("accessory_id", cardData.getAccessoryId());
            newArgs.putInt("card_type", cardData.getViewType());
            fragment.setArguments(newArgs);
            // This runs before the fragment has a view, so bindCard implementations must cope with
            // views not yet bound.
            fragment.setCardData(cardData);
        } catch (java.lang.InstantiationException | IllegalAccessException | NullPointerException e) {
            e.printStackTrace();
        }
        return fragment;
    }

    @Override
    protected void onViewInflated(View view) {
        Bundle args = getArguments();
        if (args != null) {
            accessoryId = args.getString("accessory_id");
            cardType = args.getInt("card_type");
        }
        bindViews(view);
    }

    protected void setCardData(T data) {
        cardData = data;
        // Null data keeps the previous accessoryId but is still passed to bindCard.
        if (cardData != null) {
            accessoryId = cardData.getAccessoryId();
        }
        bindCard(cardData);
    }

    /**
     * Should not call this method directly, it is used by {@link #setCardData(BaseCardData)}.
     */
    protected abstract void bindCard(T data);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Lookup order is: the cached data, then HomeCardsManager by card type and accessory id. If
     * both fail, the method logs, calls onDataFailed when an activity exists, and throws. A
     * successful lookup is cached through setCardData, so later calls return at once.
     */
    protected T getCardData() throws CardDataException {
        if (cardData != null) {
            return cardData;
        }
        if (accessoryId != null && getActivity() != null) {
            T data = (T) HomeCardsManager.getInstance(getActivity()).findCard(cardType,
                    accessoryId);
            if (data != null) {
                AppLog.info(getLogTag(), "rebind data");
                setCardData(data);
                return data;
            }
        }

        AppLog.errorTagged(getLogTag(), "not able to get card data, accessory ID: "
                + accessoryId + ", container: " + getActivity());

        if (getActivity() != null) {
            onDataFailed();
        }

        throw new CardDataException("not able to get card data");
    }

    /**
     * The default only logs; subclasses override it to react to missing data.
     */
    protected void onDataFailed() {
        AppLog.errorTagged(getLogTag(), "onGetDataFailed");
    }

}
