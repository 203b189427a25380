/*
 * Each constant carries the int code that UrlTypeResolver.getUrlType returns, 1 to 4 in
 * declaration order.
 */
package f.a.a.a.t.t;

/**
 * The kinds of web page that the app tells apart (UrlTypeResolver.getUrlType).
 */
public enum PageType {
    ProductDetail(1),
    ProductList(2),
    OtherDetail(3),
    OtherList(4);

    public final int type;

    PageType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
