package currency;

/**
 * A currency as the settings table holds it: code, symbol and name.
 */
public final class CurrencyInfo {
    public final String code;
    public final String symbol;
    public final String name;

    public CurrencyInfo(String code, String symbol, String name) {
        this.code = code;
        this.symbol = symbol;
        this.name = name;
    }
}
