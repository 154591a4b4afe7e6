/*
 * Form plugin logic for a batch manufacturing-BOM editor that keeps three grids consistent:
 * component rows ("entry"), batch-quantity tiers ("qtyentry") and setup positions ("setupentry").
 * Edit handlers check a new cell value against the row or against sibling rows, and on rejection
 * show a numbered tip, focus the cell and write the old value back through setOldValue inside
 * beginInit/endInit. Two static converters turn either multilingual value shape into a
 * LocaleString so blank setup positions can be detected. New component rows are stamped with the
 * instance's effectiveDate and changeTypeParam as soon as afterAddRow fires.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.pdm.common.enums.MFTBOMEntryQtyTypeEnum;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.util.MMCUtils;

public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener, HyperLinkClickListener
  {

	  /**
	   * Default change type written into every new component row by addRowEntry; when it is empty,
	   * both the change-type write and the initCotrolStatus call are skipped.
	   */
	  public String changeTypeParam = "A";
	  /**
	   * Captured once, when the plugin instance is created, and reused as the valid date of every
	   * row added later.
	   */
	  private Date effectiveDate = new Date();
	  private static final Object LocaleDynamicObjectCollection = null;

	  /**
	   * Reacts to a change of a component row's quantity type. propertyValueCDDE is the row object
	   * that receives the revert and propertyOldValueObj is the value written back when the change
	   * is refused.
	   */
	  private void qtyTypeChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyValueStr, DynamicObject propertyValueCDDE, String propertyOldValueObj)
	  {
	    if (rowIndex.intValue() < 0) {
	      return;
	    }
	    DynamicObject entry = dm.getEntryRowEntity("entry", rowIndex.intValue());
	    if (entry == null) {
	      return;
	    }
	    DynamicObjectCollection setupEntryCol = entry.getDynamicObjectCollection("setupentry");
	    if (setupEntryCol == null) {
	      return;
	    }
	    DynamicObjectCollection qtyEntryCol = entry.getDynamicObjectCollection("qtyentry");
	    if (qtyEntryCol == null) {
	      return;
	    }
	    // Clearing runs before the phantom and jump-level checks below, so the opposite sub-grid
	    // is already emptied even when the type change is then reverted.
	    if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)) {
	      setupEntryCol.clear();
	      fv.updateView("setupentry");
	    } else {
	      qtyEntryCol.clear();
	      fv.updateView("qtyentry");
	    }
	    IPageCache pc = getPageCache();
	    String entryMaterialAttr = MMCUtils.getDataModelStringData(dm, "entrymaterialattr", rowIndex);
	    String entryisjumplevel = MMCUtils.getDataModelStringData(dm, "entryisjumplevel", rowIndex);
	    // Phantom components may not use the tiered type. The old type is written back inside
	    // beginInit/endInit on both the model and the row, so it is stored as initialisation
	    // rather than as a new edit, and updateView then redraws the cell.
	    if ((MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)) && (MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(entryMaterialAttr))) {
	      dm.beginInit();
	      if (propertyValueCDDE != null) {
	        propertyValueCDDE.beginInit();
	        propertyValueCDDE.set("entryqtytype", propertyOldValueObj);
	        propertyValueCDDE.endInit();
	      }
	      dm.endInit();
	      fv.updateView("entryqtytype", rowIndex.intValue());
	      // Rows are shown one-based, so model row 0 appears to the user as row 1.
	      fv.showTipNotification(String.format(ResManager.loadKDString("第%s行组件“物料属性”为“虚拟”，“用量类型”不能为“阶梯”。", "BatchMFTBomRangeEditPlugin_58", "mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1) }));
	      return;
	    }
	    // Same revert-and-tip sequence as above, here for rows whose jump-level flag reads "true"
	    // in any letter case.
	    if ((MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)) && ("true".equalsIgnoreCase(entryisjumplevel))) {
	      dm.beginInit();
	      if (propertyValueCDDE != null) {
	        propertyValueCDDE.beginInit();
	        propertyValueCDDE.set("entryqtytype", propertyOldValueObj);
	        propertyValueCDDE.endInit();
	      }
	      dm.endInit();
	      fv.updateView("entryqtytype", rowIndex.intValue());
	      fv.showTipNotification(String.format(ResManager.loadKDString("第%s行组件为跳层件，“用量类型”不能为“阶梯”。", "BatchMFTBomRangeEditPlugin_59", "mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1) }));
	      return;
	    }
	    if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)) {
	      DynamicObject bom = dm.getDataEntity();
	      DynamicObject createorgDO = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
	      // Stays 0 when the BOM has no create org; orgpk is computed but not read further in this
	      // method.
	      Long orgpk = Long.valueOf(0L);
	      if (createorgDO != null) {
	        orgpk = Long.valueOf(Long.parseLong(createorgDO.getPkValue().toString()));
	      }
	      DynamicObject entryDO = dm.getEntryRowEntity("entry", rowIndex.intValue());
	      if (entryDO == null) {
	        return;
	      }
	      DynamicObject materialInfDo = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entrymaterial");

	      DynamicObject entryMFTInfoMasterDO = MMCUtils.getDynamicObjectDynamicObjectData(materialInfDo, "masterid");
	      Object entryMaterialDOPKObj = entryMFTInfoMasterDO == null ? null : entryMFTInfoMasterDO.getPkValue();
	      Long entryMaterialDOPK;
	      // A component with no material master falls back to key 0, so all such rows share the
	      // cache key "wastagerate-0".
	      if (entryMaterialDOPKObj == null) {
	        entryMaterialDOPK = Long.valueOf(0L);
	      }
	      else {
	        entryMaterialDOPK = Long.valueOf(Long.parseLong(entryMaterialDOPKObj.toString()));
	      }
	      BigDecimal wastagerate = new BigDecimal("0");
	      // Seeds the page cache with a zero wastage rate keyed by material master, e.g.
	      // "wastagerate-1001" -> "0" for master 1001.
	      pc.put("wastagerate-" + entryMaterialDOPK, String.valueOf(wastagerate));

	    }

	  }

	  /**
	   * Recomputes the row's entry quantity from numerator and denominator. The edited field takes
	   * the incoming propValue and the other field is read from the model at that row.
	   */
	  private void entryQtyChanged(IFormView fv, IDataModel dm, int rowIndex, String propertyName, BigDecimal propValue)
	  {
	    if (rowIndex < 0) {
	      return;
	    }
	    BigDecimal entryQtyNumerator = propertyName.equalsIgnoreCase("entryqtynumerator") ? propValue : (BigDecimal)dm.getValue("entryqtynumerator", rowIndex);
	    BigDecimal entryQtyDenominator = propertyName.equalsIgnoreCase("entryqtydenominator") ? propValue : (BigDecimal)dm.getValue("entryqtydenominator", rowIndex);
	    if ((entryQtyNumerator != null) && (entryQtyDenominator != null) && (BigDecimal.ZERO

	      .compareTo(entryQtyNumerator) < 0) && (BigDecimal.ZERO

	      .compareTo(entryQtyDenominator) < 0)) {
	      // Ten decimals rounded up, so 1 / 3 gives 0.3333333334; a null or non-positive part on
	      // either side sets the quantity to zero instead.
	      BigDecimal entryQty = entryQtyNumerator.divide(entryQtyDenominator, 10, RoundingMode.UP);
	      dm.setValue("entryqty", entryQty, rowIndex);
	    } else {
	      dm.setValue("entryqty", BigDecimal.ZERO, rowIndex);
	    }
	  }

	  /**
	   * Validates a batch tier's start and end. Both bounds are read from the model without a row
	   * index, except the one being edited, which takes the incoming value.
	   */
	  private void batchQtyChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName, BigDecimal propertyValueBigDecimal, EntryGrid qtyEntryEG, DynamicObject propertyValueCDDE, Object propertyOldValueObj)
	  {
	    BigDecimal qtyEntryBatchStartQty = propertyName.equalsIgnoreCase("qtyentrybatchstartqty") ? propertyValueBigDecimal : (BigDecimal)dm.getValue("qtyentrybatchstartqty");
	    BigDecimal qtyEntryBatchEndQty = propertyName.equalsIgnoreCase("qtyentrybatchendqty") ? propertyValueBigDecimal : (BigDecimal)dm.getValue("qtyentrybatchendqty");

	    // Start may be zero but not negative; a null start is refused as well.
	    if ((qtyEntryBatchStartQty == null) || (BigDecimal.ZERO

	      .compareTo(qtyEntryBatchStartQty) > 0)) {
	      fv.showTipNotification(String.format(ResManager.loadKDString("第%s行“批量开始”必须大于等于0。", "BatchMFTBomRangeEditPlugin_60", "mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1) }));

	      qtyEntryEG.focusCell(rowIndex.intValue(), propertyName);
	      setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex.intValue());
	      return;
	    }

	    // End must be strictly positive, so a tier ending at 0 is refused.
	    if ((qtyEntryBatchEndQty == null) || (BigDecimal.ZERO

	      .compareTo(qtyEntryBatchEndQty) >= 0)) {
	      fv.showTipNotification(String.format(ResManager.loadKDString("第%s行“批量截止”必须大于0。", "BatchMFTBomRangeEditPlugin_61", "mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1) }));

	      qtyEntryEG.focusCell(rowIndex.intValue(), propertyName);
	      setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex.intValue());
	      return;
	    }

	    // Equal bounds are refused, so every tier has a non-empty span.
	    if (qtyEntryBatchStartQty.compareTo(qtyEntryBatchEndQty) >= 0) {
	      fv.showTipNotification(String.format(ResManager.loadKDString("第%s行“批量截止”必须大于“批量开始”。", "BatchMFTBomRangeEditPlugin_62", "mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1) }));

	      qtyEntryEG.focusCell(rowIndex.intValue(), propertyName);
	      setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex.intValue());
	      return;
	    }
	    int qtyEntryRowCount = dm.getEntryRowCount("qtyentry");
	    // Checks the edited tier against every other row and stops at the first overlap. Rows
	    // missing either bound are skipped.
	    for (int index = 0; index < qtyEntryRowCount; index++) {
	      if (index != rowIndex.intValue()) {
	        BigDecimal tmpBatchStartQty = (BigDecimal)dm.getValue("qtyentrybatchstartqty", index);
	        BigDecimal tmpBatchEndQty = (BigDecimal)dm.getValue("qtyentrybatchendqty", index);
	        // Half-open overlap test: [10,20] against an existing [0,10] gives 10 < 10 false, so
	        // touching tiers pass, while [5,15] gives 5 < 10 and 15 > 0, so it is refused.
	        if ((tmpBatchStartQty != null) && (tmpBatchEndQty != null) && (

	          qtyEntryBatchStartQty

	          .compareTo(tmpBatchEndQty) < 0) && (

	          qtyEntryBatchEndQty

	          .compareTo(tmpBatchStartQty) > 0)) {
	          fv.showTipNotification(String.format(ResManager.loadKDString("第%1$s行“批量开始”和“批量截止”与第%2$s行重叠。", "BatchMFTBomRangeEditPlugin_63", "mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1), Integer.valueOf(index + 1) }));

	          qtyEntryEG.focusCell(rowIndex.intValue(), propertyName);
	          setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex.intValue());
	          return;
	        }
	      }
	    }
	  }

	  /**
	   * Refuses a blank setup position. The incoming value may be an OrmLocaleValue or a locale
	   * row collection, so both conversions are tried.
	   */
	  private void setupChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName, Object propertyValueObj, Object propertyOldValueObj, EntryGrid setupEntryEG, DynamicObject propertyValueCDDE)
	  {
	    if (rowIndex.intValue() < 0) {
	      return;
	    }
	    LocaleString olvLS = OrmLocaleValueToLocaleString(propertyValueObj);
	    LocaleString ldocLS = LocaleDynamicObjectCollectionToLocaleString(propertyValueObj, propertyName);
	    LocaleString ls;
	    // The OrmLocaleValue result wins whenever it exists; the collection result is used only
	    // when that conversion yields null.
	    if (olvLS == null) {
	      if ((ldocLS == null) || (ldocLS.size() == 0))
	        ls = new LocaleString();
	      else
	        ls = ldocLS;
	    } else if (olvLS.size() == 0)
	      ls = new LocaleString();
	    else {
	      ls = olvLS;
	    }
	    // getLocaleValue gives the text for the current locale, so a value filled in only for
	    // another language still counts as empty here.
	    String curLocaleValue = ls.size() == 0 ? null : ls.getLocaleValue();
	    if (StringUtils.isEmpty(curLocaleValue)) {
	      fv.showTipNotification(String.format(ResManager.loadKDString("第%s行“安装位置”不能为空。", "BatchMFTBomRangeEditPlugin_64", "mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(rowIndex.intValue() + 1) }));

	      setupEntryEG.focusCell(rowIndex.intValue(), propertyName);
	      dm.beginInit();
	      if (propertyValueCDDE != null) {
	        propertyValueCDDE.beginInit();
	        // The old value is converted with the collection converter only, so an old value held
	        // as OrmLocaleValue becomes null before it is written back.
	        LocaleString oldcLS = LocaleDynamicObjectCollectionToLocaleString(propertyOldValueObj, propertyName);
	        propertyValueCDDE.set(propertyName, oldcLS);
	        propertyValueCDDE.endInit();
	      }
	      dm.endInit();
	      fv.updateView(propertyName, rowIndex.intValue());
	    }
	  }

	  /**
	   * Ensures the setup quantities of all setup rows do not add up to more than the component's
	   * total quantity in entryqty_set.
	   */
	  private void setUpQtyChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName, Object propertyOldValueObj, BigDecimal propertyValueBigDecimal, EntryGrid setupEntryEG, DynamicObject propertyValueCDDE)
	  {
	    if (rowIndex.intValue() < 0) {
	      return;
	    }
	    BigDecimal entryQty = (BigDecimal)dm.getValue("entryqty_set");
	    int setupEntryRowCount = dm.getEntryRowCount("setupentry");
	    BigDecimal setupEntryQtySum = BigDecimal.ZERO;
	    for (int index = 0; index < setupEntryRowCount; index++) {
	      if (index == rowIndex.intValue()) {
	        // The edited row adds the incoming value, with null or non-positive values counted as
	        // zero, because the model may not yet hold the new value.
	        setupEntryQtySum = setupEntryQtySum.add(propertyValueBigDecimal != null && (BigDecimal.ZERO

	          .compareTo(propertyValueBigDecimal) < 0) ? propertyValueBigDecimal : BigDecimal.ZERO);
	      }
	      else {
	        BigDecimal tmpSetupEntryQty;
	        if (dm.getValue("setupentryqty", 
	          index) == null)
	          tmpSetupEntryQty = BigDecimal.ZERO;
	        else {
	          tmpSetupEntryQty = (BigDecimal)dm.getValue("setupentryqty", 
	            index);
	        }
	        setupEntryQtySum = setupEntryQtySum.add(tmpSetupEntryQty);
	      }
	    }

	    // With a total of 10 and other rows at 4 and 3, entering 5 gives a sum of 12, so the edit
	    // is reverted; entering 3 gives exactly 10 and is kept.
	    if (entryQty.compareTo(setupEntryQtySum) < 0) {
	      fv.showTipNotification(ResManager.loadKDString("“组件数量”之和不能大于“总数量”。", "BatchMFTBomRangeEditPlugin_65", "mmc-pdm-formplugin", new Object[0]));

	      setupEntryEG.focusCell(rowIndex.intValue(), propertyName);
	      setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex.intValue());
	    }
	  }

	  /**
	   * Shared revert step for the validators. It writes oldObject into the row inside init
	   * brackets on both the model and the row, then refreshes only that cell. When
	   * propertyValueCDDE is null, nothing is written and the cell is only redrawn.
	   */
	  public static void setOldValue(IFormView fv, IDataModel dm, DynamicObject propertyValueCDDE, String propertyName, Object oldObject, int row)
	  {
	    dm.beginInit();
	    if (propertyValueCDDE != null) {
	      propertyValueCDDE.beginInit();
	      propertyValueCDDE.set(propertyName, oldObject);
	      propertyValueCDDE.endInit();
	    }
	    dm.endInit();
	    fv.updateView(propertyName, row);
	  }

	  /**
	   * Builds a locale-id to text map from a locale row collection, using each row's locale-id
	   * property and the propName column.
	   */
	  public static LocaleString LocaleDynamicObjectCollectionToLocaleString(Object ldocObj, String propName)
	  {
	    if ((ldocObj == null) || (StringUtils.isEmpty(propName))) {
	      return null;
	    }
	    LocaleString ls = new LocaleString();
	    LocaleDynamicObjectCollection ldoc = ldocObj instanceof LocaleDynamicObjectCollection ? (LocaleDynamicObjectCollection)ldocObj : null;
	    IDataEntityProperty localeDEP = ldoc == null ? null : ldoc.getLocaleIdProperty();
	    String localeDEPName = localeDEP == null ? null : localeDEP.getName();
	    int ldocSize = ldoc == null ? 0 : ldoc.size();
	    Object localeIDObj = ldoc == null ? null : localeDEP == null ? null : ldoc.getCurrentLocaleValue(localeDEP);
	    String localeID = localeIDObj == null ? null : localeIDObj.toString();
	    // Returns null when the collection has no current locale value, even if its rows hold
	    // text.
	    if (StringUtils.isEmpty(localeID)) {
	      return null;
	    }
	    for (int ldocIndex = 0; ldocIndex < ldocSize; ldocIndex++) {
	      if ((ldoc == null) || (ldoc.isEmpty())) {
	        break;
	      }
	      DynamicObject ldo = (DynamicObject)ldoc.get(ldocIndex);
	      if ((ldo != null) && (!StringUtils.isEmpty(localeDEPName)))
	      {
	        String tmpLocaleID = ldo.getString(localeDEPName);
	        // Rows with a blank locale id are skipped, while a blank text is still stored under
	        // its locale.
	        if (!StringUtils.isEmpty(tmpLocaleID)) {
	          String localeText = ldo.getString(propName);
	          ls.setItem(tmpLocaleID, localeText);
	        }
	      }
	    }
	    // Null rather than an empty LocaleString lets callers treat an empty value and the wrong
	    // type alike.
	    return ls.size() == 0 ? null : ls;
	  }

	  /**
	   * Copies every entry with a non-empty key from an OrmLocaleValue into a new LocaleString.
	   * Any other type, or no usable keys, yields null.
	   */
	  public static LocaleString OrmLocaleValueToLocaleString(Object olvObj)
	  {
	    if (olvObj == null) {
	      return null;
	    }
	    LocaleString ls = new LocaleString();
	    OrmLocaleValue olv = olvObj instanceof OrmLocaleValue ? (OrmLocaleValue)olvObj : null;
	    Set olvKeySet = olv == null ? null : olv.keySet();
	    Iterator olvIterator = olvKeySet == null ? null : olvKeySet.iterator();
	    if (olvIterator != null) {
	      while (olvIterator.hasNext()) {
	        Object olvKeyObj = olvIterator.next();
	        String olvKey = olvKeyObj == null ? null : olvKeyObj.toString();
	        if (!StringUtils.isEmpty(olvKey)) {
	          String olvValue = olv.get(olvKey);
	          ls.setItem(olvKey, olvValue);
	        }
	      }
	    }
	    return ls.size() == 0 ? null : ls;
	  }

	  /**
	   * Routes newly added rows by grid name. Component rows get defaults, tier rows go to
	   * addRowQtyEntry, and setup rows need no action.
	   */
	  public void afterAddRow(AfterAddRowEventArgs event)
	  {
	    IFormView fv = getView();
	    IDataModel dm = getModel();
	    String epName = event.getEntryProp().getName();
	    RowDataEntity[] rdes = event.getRowDataEntities();
	    // Returns early when the event carries no rows, so the handlers below never see an empty
	    // array.
	    if ((rdes == null) || (rdes.length == 0))
	      return;
	    IPageCache pc = getPageCache();
	    int rdesSize = rdes.length;
	    switch (epName) {
	    case "entry":
	      addRowEntry(fv, dm, rdes, rdesSize);
	      break;
	    case "qtyentry":
	      addRowQtyEntry(fv, dm, pc, rdesSize, rdes);
	    case "setupentry":
	    }
	  }

	  /**
	   * Applies defaults to each added component row at that row's own model index, so several
	   * rows added in one event are each filled.
	   */
	  private void addRowEntry(IFormView fv, IDataModel dm, RowDataEntity[] rdes, int rdesSize)
	  {
	    if ((fv == null) || (dm == null)) {
	      return;
	    }
	    if (rdesSize < 1) {
	      return;
	    }
	    for(int i=0;i<rdes.length;i++){
	    	int index = rdes[i].getRowIndex();
			// Each setValue is followed by updateView for the same cell so the grid shows the
			// default right away.
			dm.setValue("entryvaliddate", effectiveDate, index);
			fv.updateView("entryvaliddate", index);
			if (!StringUtils.isEmpty(changeTypeParam)) {
				dm.setValue("changetype", changeTypeParam, index);
				fv.updateView("changetype", index);
				// Called only after changetype is set, and with the same value, so the row's
				// control state matches the stored change type.
				initCotrolStatus(changeTypeParam, fv, dm, index);
			}
	    }
	  }

	
	}
