package com.jaltatec.cardstorage.util;

import com.jaltatec.cardstorage.adapters.CardAdapter;
import com.jaltatec.cardstorage.entities.Card;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Comparators for sorting {@link Card} list
 */
public class CardComparators {

    private static Map<CardAdapter.CardSortMode, Comparator<Card>> comparators;

    /**
     * Comparator for sorting by date in ascending mode
     */
    private static Comparator<Card> DateAscComparator = new Comparator<Card>() {
        @Override
        public int compare(Card lhs, Card rhs) {
            // Ids are taken as creation order. The long difference is cast to int, which overflows
            // once ids differ by more than the int range.
            return (int) (lhs.getId() - rhs.getId());
        }
    };

    /**
     * Comparator for sorting by date in descending mode
     */
    private static Comparator<Card> DateDescComparator = new Comparator<Card>() {
        @Override
        public int compare(Card lhs, Card rhs) {
            return (int) (rhs.getId() - lhs.getId());
        }
    };

    /**
     * Comparator for sorting by name in ascending mode
     */
    private static Comparator<Card> NameAscComparator = new Comparator<Card>() {
        @Override
        public int compare(Card lhs, Card rhs) {
            // Titles compare in lower case under the default locale, so order ignores case; a null
            // title throws.
            return lhs.getTitle().toLowerCase(Locale.getDefault())
                    .compareTo(rhs.getTitle().toLowerCase(Locale.getDefault()));
        }
    };

    /**
     * Comparator for sorting by name in descending mode
     */
    private static Comparator<Card> NameDescComparator = new Comparator<Card>() {
        @Override
        public int compare(Card lhs, Card rhs) {
            return rhs.getTitle().toLowerCase(Locale.getDefault())
                    .compareTo(lhs.getTitle().toLowerCase(Locale.getDefault()));
        }
    };

    static {
        comparators = new HashMap<CardAdapter.CardSortMode, Comparator<Card>>();
        comparators.put(CardAdapter.CardSortMode.DATE_ASC, DateAscComparator);
        comparators.put(CardAdapter.CardSortMode.DATE_DESC, DateDescComparator);
        comparators.put(CardAdapter.CardSortMode.NAME_ASC, NameAscComparator);
        comparators.put(CardAdapter.CardSortMode.NAME_DESC, NameDescComparator);
    }

    /**
     * Returns {@link Card} comparator by sort mode
     *
     * @param sortType Sort mode to use
     * @return Appropriate comparator
     */
    public static Comparator<Card> get(CardAdapter.CardSortMode sortType) {
        // Returns null for a sort mode not in the map, including null.
        return comparators.get(sortType);
    }

}
