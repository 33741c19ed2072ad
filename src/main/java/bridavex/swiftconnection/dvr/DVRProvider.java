package bridavex.swiftconnection.dvr;

import bridavex.swiftconnection.TableProvider;

/**
 * The stored devices, under R.string.providerAuthority: content://authority/dvr.
 */
public class DVRProvider extends TableProvider {
    @Override
    protected String table() {
        return "dvr";
    }
}
