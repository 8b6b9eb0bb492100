/*
 * An owning list of Override entries backed by an ArrayList: delete, clear and Destroy call Free
 * on the entries they remove. getOverride and delete throw EElOfficeXMLError for any index outside
 * 0 to count-1. add ignores null and returns -1, otherwise it returns the ArrayList's index for
 * the entry.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElOfficeOpenXMLOverrideList extends TObject {
    protected ArrayList FOverrides;

    static {
        fpc_init_typed_consts_helper();
    }

    public final int getCount() {
        int result = 0;

        result = FOverrides.getCount();

        return result;
    }

    public final TElOfficeOpenXMLOverride getOverride(int Index) {
        TElOfficeOpenXMLOverride result = null;

        // With 3 entries, index -1 or 3 throws and indexes 0 to 2 pass.
        if (Index < 0 || getCount() <= Index) {
            Object[] args = new Object[1]; args[0] = Integer.valueOf(Index);
            throw new EElOfficeXMLError("Index out of bounds (%d).", args);
        }

        result = ((TElOfficeOpenXMLOverride)(FOverrides.getItem(Index)));

        return result;
    }

    @Override
    public void Destroy() {
        // Entries are freed before the ArrayList itself is freed and set to null.
        clear();
        { Object[] arr = new Object[1]; arr[0] = FOverrides; SBUtils.freeAndNil(arr); FOverrides = ((ArrayList)(arr[0]));};
        super.Destroy();
    }

    public final int add(TElOfficeOpenXMLOverride AOverride) {
        int result = 0;

        if (AOverride == null) {
            result = -1;
            return result;
        }

        result = FOverrides.add(AOverride);

        return result;
    }

    public final void insert(int Index, TElOfficeOpenXMLOverride AOverride) {
        FOverrides.insert(Index, AOverride);
    }

    public final void delete(int Index) {
        if (Index < 0 || getCount() <= Index) {
            Object[] args = new Object[1]; args[0] = Integer.valueOf(Index);
            throw new EElOfficeXMLError("Index out of bounds (%d).", args);
        }

        ((TElOfficeOpenXMLOverride)(FOverrides.getItem(Index))).Free();
        // The entry is freed first and then its slot is removed, so later entries shift down one
        // index.
        FOverrides.removeAt(Index);
    }

    public final void clear() {
        int i = 0;
        { int last = (FOverrides.getCount()) - 1; i = 0; if (last >= i) { i--; do { i++; ((TElOfficeOpenXMLOverride)(FOverrides.getItem(i))).Free(); FOverrides.setItem(i, null); } while (!(last == i)); } };
        // The ArrayList is emptied only after every entry has been freed.
        FOverrides.clear();
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

    public TElOfficeOpenXMLOverrideList() {
        super();
        FOverrides = new ArrayList();
    }
}
