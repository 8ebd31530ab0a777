/*
 * Page spread placement: any, left, center or right.
 */
package unnamed;

public enum PageSpread {

    PAGE_SPREAD_ANY,
    PAGE_SPREAD_LEFT,
    PAGE_SPREAD_CENTER,
    PAGE_SPREAD_RIGHT

}
