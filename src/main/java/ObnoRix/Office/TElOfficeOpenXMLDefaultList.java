package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

//
// <summary>
//   OOXML defaults list.
// </summary>
//
public class TElOfficeOpenXMLDefaultList extends TObject
{
  /**
   * The list owns its defaults: delete, clear and Destroy free them.
   */
  protected ArrayList FDefaults;

//
// <summary>
//   Returns the number of default elements in the list.
// </summary>
//
  public final int getCount()
  {
    int result = 0;
    result = FDefaults.getCount();
    return result;
  }

//
// <summary>
//   Returns the default element by its index.
// </summary>
// <param name="Index">
//   The default index.
// </param>
//
  public final TElOfficeOpenXMLDefault getDefault(int Index)
  {
    TElOfficeOpenXMLDefault result = null;
    // The valid range is 0 to Count-1; the message carries the rejected index.
    if ((Index < 0) || (getCount() <= Index))
    {
      throw new EElOfficeXMLError("Index out of bounds (%d).", new Object[]{Index});
    }
    result = (TElOfficeOpenXMLDefault)FDefaults.getItem(Index);
    return result;
  }

  public TElOfficeOpenXMLDefaultList()
  {
    FDefaults = new ArrayList();
  }

  @Override
  public void Destroy()
  {
    // Clear runs first, so every default is freed before the list itself.
    clear();
    Object[] listHolder = new Object[1];
    listHolder[0] = FDefaults;
    SBUtils.freeAndNil(listHolder);
    FDefaults = (ArrayList) listHolder[0];
    super.Destroy();
  }

//
// <summary>
//   Adds the default element to the list.
// </summary>
// <param name="ADefault">
//   The default element.
// </param>
//
  public final int add(TElOfficeOpenXMLDefault ADefault)
  {
    int result = 0;
    if (ADefault == null)
    {
      // A null default is not stored; -1 is returned instead of an index.
      result = -1;
    }
    else
    {
      result = FDefaults.add(ADefault);
    }
    return result;
  }

//
// <summary>
//   Inserts the default element at specific position to the list.
// </summary>
// <param name="Index">
//   The default index.
// </param>
// <param name="ADefault">
//   The default element.
// </param>
//
  public final void insert(int Index, TElOfficeOpenXMLDefault ADefault)
  {
    // No range or null check here; both are left to ArrayList.insert.
    FDefaults.insert(Index, ADefault);
  }

//
// <summary>
//   Deletes and destroys specific default element from the list.
// </summary>
// <param name="Index">
//   The default index.
// </param>
//
  public final void delete(int Index)
  {
    if ((Index < 0) || (getCount() <= Index))
    {
      throw new EElOfficeXMLError("Index out of bounds (%d).", new Object[]{Index});
    }
    ((TElOfficeOpenXMLDefault)FDefaults.getItem(Index)).Free();
    // The item is freed before removal, so any reference kept elsewhere then points at a freed
    // default.
    FDefaults.removeAt(Index);
  }

//
// <summary>
//   Destroys and removes all default elements.
// </summary>
//
  public final void clear()
  {
    for (int i = 0, _stop = FDefaults.getCount() - 1; (i <= _stop); i++)
    {
      ((TElOfficeOpenXMLDefault)FDefaults.getItem(i)).Free();
      // The slot is nulled after freeing, and the whole list is then emptied.
      FDefaults.setItem(i, null);
    }
    FDefaults.clear();
  }

  public static void fpc_init_typed_consts_helper()
  {

  }

  static
  {
    fpc_init_typed_consts_helper();
  }

}
