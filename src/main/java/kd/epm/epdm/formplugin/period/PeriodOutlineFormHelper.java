/*
 * Builds one fiscal year's period outline on a form. It offers the years that can be chosen and
 * derives the outline's begin and end dates from the chosen year and from neighbouring years
 * stored in epml_periodoutline. It then splits that span into month-length, weekly or custom
 * periods with adjustment periods between them, and writes them into the period_entry grid.
 * propertyChanged routes field edits: a type change sets the year through getYear, a year change
 * runs genPeriodDate, and date or count edits recompute the end date and call generatePeriod,
 * which validates with checkBeforeGen and builds rows from getPeriodList. All methods share the
 * plugin's view, controls and page cache and the model given at construction; adding or removing
 * an adjustment period takes beforeAdjust then adjust, and a count change that would drop
 * adjustment rows waits in the page cache for confirmCallBack.
 */
package kd.epm.epdm.formplugin.period;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.business.period.PeriodHelper;
import kd.epm.epdm.business.period.PeriodUtilNew;

public class PeriodOutlineFormHelper
{
    /**
     * Source of the view, the controls looked up by key and the page cache, all fetched through it
     * at each use.
     */
    private AbstractFormPlugin plugin;
    /**
     * Model read and written by most methods; several methods take a model argument instead, and
     * lockField reads the view's model.
     */
    private IDataModel model;

    public PeriodOutlineFormHelper(AbstractFormPlugin plugin, IDataModel model)
    {
        this.plugin = plugin;
        this.model = model;
    }

    /**
     * Returns a fresh helper on each call, so nothing carries over between calls except what lives
     * in the model, the form or the page cache.
     */
    public static PeriodOutlineFormHelper get(AbstractFormPlugin plugin, IDataModel model)
    {
        return new PeriodOutlineFormHelper(plugin, model);
    }

    /**
     * 获取年度
     * 
     * @param periodTypeId
     *            期间分配维度id
     * @return 年度
     */
    public int getYear(long periodTypeId)
    {
        // Only the latest existing year is read. With outlines up to 2023 the result is 2024, and
        // the combo offers 2024 alone. With none, it is the current calendar year.
        QFilter periodTypeF = new QFilter("group", "=", periodTypeId);
        // Sorted by periodyear descending with a row limit of 1, so only the highest stored year
        // for this type comes back.
        DynamicObjectCollection period =
            QueryServiceHelper.query("epml_periodoutline", "periodyear",
                new QFilter[]{periodTypeF}, "periodyear desc", 1);
        int periodYear;
        if (period == null || period.isEmpty())
        {
            periodYear = Calendar.getInstance().get(Calendar.YEAR);
            // No outline exists yet for this type, so any year in the default range can be picked
            // while the current calendar year is proposed.
            setYearComsDef();
        }
        else
        {
            periodYear = period.get(0).getInt("periodyear") + 1;
            // Start and end are the same year, which leaves the year after the latest stored one
            // as the only choice and keeps a type's years contiguous.
            setYearComs(periodYear, periodYear);
        }
        return periodYear;
    }

    /**
     * 设置年度默认范围
     */
    public void setYearComsDef()
    {
        // Bounds are inclusive, so the combo gets 100 entries from 1950 to 2049.
        setYearComs(1950L, 2049L);
    }

    /**
     * 设置年度范围
     * 
     * @param start
     *            开始年度
     * @param end
     *            结束年度
     */
    public void setYearComs(long start, long end)
    {
        // Caption and value are both the year's decimal text; propertyChanged and lockField later
        // turn the selected value back into an int with Integer.parseInt. When start is greater
        // than end the loop adds nothing and the combo is left with no items.
        List<ComboItem> list = new ArrayList<>();
        ComboEdit com = (ComboEdit)plugin.getControl("periodyear1");
        for (long i = start; i <= end; i++)
        {
            ComboItem citem = new ComboItem();
            LocaleString caption = new LocaleString(String.valueOf(i));
            citem.setCaption(caption);
            citem.setValue(String.valueOf(i));
            list.add(citem);
        }
        com.setComboItems(list);
    }

    private DynamicObject getPeriod(long id)
    {
        // Reads the generation type, adjustment type and adjustment times of one period type by
        // its id; these three fields match the arguments setPeriod takes.
        return QueryServiceHelper.queryOne("epml_periodtype",
            "generatetype,adjusttype,times",
            new QFilter("id", "=", id).toArray());
    }

    /**
     * 期间分配维度计算：计算期间分配维度的期数
     * 
     * @param generateType
     * @param adjustType
     * @param times
     */
    public void setPeriod(Object generateType, Object adjustType, Object times)
    {
        // Week types start from 52 base periods and all others from 12; adjustment type "3" counts
        // each adjustment twice. Example: a monthly type with times 2 and type "3" gives 12 + 2 *
        // 2 = 16 periods. times goes through String.valueOf and Integer.parseInt, so it may arrive
        // as a number or as text.
        int basenum = PeriodHelper.isWeekType((String)generateType) ? 52 : 12;
        int truetimes = "3".equals(adjustType) ? Integer.parseInt(String.valueOf(times)) * 2
            : Integer.parseInt(String.valueOf(times));
        model.setValue("period", basenum + truetimes);
    }

    /**
     * 期间分配维度上，根据年度和开始日期，获取或计算结束日期
     * 
     * @param model
     * @param year
     */
    public void genPeriodDate(IDataModel model, int year)
    {
        // One Calendar carries the working date through the whole method: first the begin, then
        // the end, then each neighbouring outline's date; each block below sets it before reading
        // it.
        Calendar c = Calendar.getInstance();
        Date begin = (Date)model.getValue("outlinebegindate");
        // Every write up to endInit is bracketed together; the three updateView calls at the end
        // then refresh the date fields on the form.
        model.beginInit();
        if (begin == null)
        {
            // Month 0 is January; the time of day that getInstance left in c is cleared by
            // getFormatBeginDate.
            c.set(year, 0, 1);
            begin = getFormatBeginDate(c.getTime()).getTime(); // 无开始日期时取年度的1月1日
            model.setValue("outlinebegindate", begin);
            model.setValue("outlinebegindate1", begin);
        }
        else
        {
            c.setTime(begin);
            int fixday = 0;
            // A 29 February begin moved into a year not divisible by 4 rolls forward to 1 March
            // under the lenient Calendar, so one day is taken off afterwards. Example: begin
            // 2024-02-29 with year 2025 becomes 2025-03-01 and then 2025-02-28.
            if (year % 4 != 0 && c.get(Calendar.MONTH) == 1 && c.get(Calendar.DAY_OF_MONTH) == 29)
            {
                fixday = -1;
            }
            c.set(Calendar.YEAR, year); // 沿用原开始日期的月日，年度改为所选年度
            c.add(Calendar.DAY_OF_MONTH, fixday);
            begin = getFormatBeginDate(c.getTime()).getTime();
            model.setValue("outlinebegindate", begin);
            model.setValue("outlinebegindate1", begin);
        }
        // Examples: begin 2024-03-15 ends 2025-03-14; begin 2024-01-01 ends 2024-12-31; begin
        // 2024-01-31 is a month end, so twelve months on is 2025-01-31 and the day is set to 31 -
        // 1 = 30, giving 2025-01-30.
        if (c.getActualMaximum(Calendar.DATE) == c.get(Calendar.DATE))
        {
            c.add(Calendar.MONTH, 12); // 开始日期为月末时，结束日期取一年后当月的倒数第二天
            c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE) - 1);
        }
        else
        {
            c.add(Calendar.MONTH, 12);
            c.add(Calendar.DATE, -1);
        }
        String generatetype = (String)model.getValue("generatetype");
        Date endDate = getFormatEndDate(c.getTime()).getTime();
        model.setValue("outlineenddate", endDate);

        // 根据相邻年度的分配维度调整起止日期
        DynamicObject periodtype = (DynamicObject)model.getValue("group");
        QFilter qtype = new QFilter("group", "=",
            Long.parseLong(String.valueOf(periodtype.getPkValue())));
        // Only year - 1 and year + 1 are fetched, in ascending order, so a previous year is
        // applied first and a following year, if present, then overrides the begin date it set.
        QFilter qyear = new QFilter("periodyear", "=", year - 1).or(new QFilter("periodyear", "=", year + 1));
        DynamicObjectCollection periodoutlines = QueryServiceHelper.query(
            "epml_periodoutline", "id,periodyear,outlinebegindate,outlineenddate",
            new QFilter[] {qtype, qyear}, "periodyear asc");
        if (!periodoutlines.isEmpty())
        {
            Iterator outlineIterator = periodoutlines.iterator();
            while (outlineIterator.hasNext())
            {
                DynamicObject outline = (DynamicObject)outlineIterator.next();
                int periodyear = outline.getInt("periodyear");
                // Previous year found: besides pinning the begin, the end is recomputed and the
                // begin fields are locked; custom types get the end date and the second begin
                // field back.
                if (year - 1 == periodyear)
                {
                    // 上一年分配维度存在，将本年分配维度开始日期为上一年分配维度结束日期第二天
                    Date outlineenddate = outline.getDate("outlineenddate");
                    c.setTime(outlineenddate);
                    c.add(Calendar.DATE, 1);
                    Date thisBegin = getFormatBeginDate(c.getTime()).getTime();
                    model.setValue("outlinebegindate", thisBegin);
                    model.setValue("outlinebegindate1", thisBegin);
                    // setEndDate reads outlinebegindate back from the model, so it must follow the
                    // two writes above.
                    setEndDate(model);
                    plugin.getView().setEnable(Boolean.FALSE,
                        new String[] {"outlinebegindate",
                            "outlinebegindate1"});
                    if (PeriodHelper.isCustomType(periodtype))
                    {
                        plugin.getView().setEnable(Boolean.TRUE,
                            new String[] {"outlineenddate",
                                "outlinebegindate1"});
                    }

                }
                else
                {
                    // 下一年分配维度存在，本年结束日期为下一年开始日期的前一天
                    Date outlineenddate = outline.getDate("outlinebegindate");
                    // Example: the next year begins 2025-04-01, so this end becomes 2025-03-31
                    // 23:59:59 and this begin, one year before that begin, 2024-04-01 00:00:00;
                    // with both neighbours present this begin replaces the one taken from the
                    // previous year.
                    c.setTime(outlineenddate);
                    c.add(Calendar.DATE, -1);
                    Date thisBegin = getFormatEndDate(c.getTime()).getTime();
                    model.setValue("outlineenddate", thisBegin);
                    c.setTime(outlineenddate);
                    // c is reset to the next year's begin before stepping back a year, because the
                    // end computation above left it one day earlier.
                    c.add(Calendar.YEAR, -1);
                    thisBegin = getFormatBeginDate(c.getTime()).getTime();
                    model.setValue("outlinebegindate", thisBegin);
                    model.setValue("outlinebegindate1", thisBegin);
                    plugin.getView().setEnable(Boolean.FALSE,
                        new String[] {"outlineenddate"});
                    if (PeriodHelper.isCustomType(periodtype))
                    {
                        plugin.getView().setEnable(Boolean.TRUE,
                            new String[] {"outlinebegindate",
                                "outlinebegindate1", "outlineenddate"});
                    }

                }
            }

        }
        model.endInit();
        plugin.getView().updateView("outlineenddate");
        plugin.getView().updateView("outlinebegindate1");
        plugin.getView().updateView("outlinebegindate");

    }

    /**
     * 根据设置的期间数，生成和日期跨度相对应的期间。<br/>
     * 月份、周、自定义都是调用该方法
     */
    public void generatePeriod()
    {
        // Validation runs on the period count now in the model; generation proceeds only when
        // checkBeforeGen returns true, and on failure that method has already shown its tip.
        if (checkBeforeGen(model, (int)model.getValue("period")))
        {
            IFormView view = plugin.getView();
            String generatetype = (String)model.getValue("generatetype");
            // A missing year becomes the empty string, so the blank check below catches both null
            // and whitespace-only values before parseInt runs.
            String _year = model.getValue("periodyear1") == null ? "" : String.valueOf(model.getValue("periodyear1"));
            if (StringUtils.isEmpty(_year.trim()))
            {
                view.showTipNotification(
                    ResManager.loadKDString("请输入会计年度。", "PeriodOutlineFormHelper_1", "epm-epml-formplugin"));
                return;
            }
            int periodyear = Integer.parseInt(_year);
            String adjusttype = (String)model.getValue("adjusttype");
            DynamicObject periodtype = (DynamicObject)model.getValue("group");
            Object times = periodtype.get("times");

            // Week and month types get their period count recomputed from the type's times; custom
            // types keep the count the user typed. getPeriodList reads the count from the model,
            // so it sees this recomputed value.
            if (!PeriodHelper.isCustomType(generatetype))
            {
                setPeriod(generatetype, adjusttype, times);
            }

            List<Map<String, Object>> list = getPeriodList(generatetype, periodyear);
            if (list != null)
            {
                Map<String, Object> map = null;
                // All rows are removed and as many blank rows as generated maps are created, so
                // row i is filled from map i in the loop below.
                model.deleteEntryData("period_entry");// 所有的期间明细都要重新生成
                model.beginInit();
                model.batchCreateNewEntryRow("period_entry", list.size());// 在分录中批量添加list.size()数量的空白行

                for (int i = 0; i < list.size(); i++)
                {
                    // 调整期的期间编号后追加“(T)”
                    map = list.get(i);
                    // getPeriodList marks adjustment periods with the string "1" and regular ones
                    // with "0".
                    boolean isadjust = "1".equals(map.get("isAdjustPeriod").toString());
                    String periodnumber = map.get("periodNumber").toString();
                    model.setValue("periodnumber", periodnumber, i);
                    // Example: year 2024 and number 3 give "202403"; as an adjustment period the
                    // same values give "202403(T)".
                    String periodNumber2 = genPeriodNumber(generatetype, // 期间编号
                        list.size(), periodyear, Integer.parseInt(periodnumber), isadjust);
                    model.setValue("periodnumber2", periodNumber2, i);
                    model.setValue("periodname",
                        getPeriodName(periodyear, Integer.parseInt(periodnumber), isadjust,
                            generatetype),
                        i); // 期间名称

                    // Begin and end already carry 00:00:00 and 23:59:59 from convertToMap.
                    model.setValue("begindate", (Date)map.get("beginDate"), i);
                    model.setValue("enddate", (Date)map.get("endDate"), i);
                    model.setValue("periodquarter", map.get("quarter").toString(), i);
                    model.setValue("isadjustperiod", Boolean.valueOf(isadjust), i);
                }
                model.endInit();
                view.updateView("period");
                view.updateView("period_entry");
            }
        }
    }

    /**
     * Returns a new Calendar on the same day at 00:00:00.000; the Date passed in is left as it
     * was.
     */
    private Calendar getFormatBeginDate(Date beginDate)
    {
        Calendar todayStart = Calendar.getInstance();
        todayStart.setTime(beginDate);
        todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);
        todayStart.set(Calendar.MILLISECOND, 0);
        return todayStart;
    }

    /**
     * Same day at 23:59:59.000, the end-of-day form used for generated period and outline end
     * dates.
     */
    private Calendar getFormatEndDate(Date endDate)
    {
        Calendar todayEnd = Calendar.getInstance();
        todayEnd.setTime(endDate);
        todayEnd.set(Calendar.HOUR_OF_DAY, 23);
        todayEnd.set(Calendar.MINUTE, 59);
        todayEnd.set(Calendar.SECOND, 59);
        todayEnd.set(Calendar.MILLISECOND, 0);
        return todayEnd;
    }

    /**
     * Changes the hours, minutes and seconds of the Date it is given and returns that same object,
     * leaving milliseconds untouched; resetPeriodEntry passes the change's new value here.
     */
    private Date setDate(Date newValue, Integer[] dateParams)
    {
        newValue.setHours(dateParams[0]);
        newValue.setMinutes(dateParams[1]);
        newValue.setSeconds(dateParams[2]);
        return newValue;
    }

    /**
     * Applies the same end rule as genPeriodDate to the begin date now in the model, so
     * outlinebegindate must be set before calling.
     */
    public Date calEndDate(IDataModel model)
    {
        Date beginDate = (Date)model.getValue("outlinebegindate");
        Calendar c = Calendar.getInstance();
        c.setTime(beginDate);
        if (c.getActualMaximum(Calendar.DATE) == c.get(Calendar.DATE))
        {
            c.add(Calendar.MONTH, 12);
            c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE) - 1);
        }
        else
        {
            c.add(Calendar.MONTH, 12);
            c.add(Calendar.DATE, -1);
        }
        return getFormatEndDate(c.getTime()).getTime();
    }

    /**
     * 根据开始日期计算结束日期
     * 
     * @param model
     */
    public void setEndDate(IDataModel model)
    {
        model.setValue("outlineenddate", calEndDate(model));
    }

    /**
     * 生成操作影响校验
     * 
     * @param model
     * @param period
     * @return Boolean.TRUE：进行下一步；FALSE：不进行下一步
     */
    private boolean checkBeforeGen(IDataModel model, int period)
    {
        // Precondition: a period type is selected, because its times field is read directly.
        DynamicObject group = (DynamicObject)model.getValue("group");
        int times = group.getInt("times");
        String adjusttype = (String)model.getValue("adjusttype");

        // 按季调整时调整期数加倍
        int truetimes = "3".equals(adjusttype) ? times * 2 : times;
        // Example with times 2 and adjustment type "3": truetimes is 4, so a count of 4 or less
        // fails here, a count of 5 to 7 fails the next test because fewer than 4 regular periods
        // would remain, and 8 is the first count accepted.
        if (period <= truetimes)
        {
            plugin.getView().showTipNotification(ResManager.loadKDString("会计期间数必须多于默认调整期数。",
                "PeriodOutlineFormHelper_2", "epm-epml-formplugin"));
            return Boolean.FALSE;
        }
        else if ((period - truetimes) < truetimes && "3".equals(adjusttype))
        {
            plugin.getView().showTipNotification(
                ResManager.loadKDString("当调整期策略为按季调整时，非调整期数应该大于默认调整次数。", "PeriodOutlineFormHelper_3", "epm-epml-formplugin"));
            return Boolean.FALSE;
        }

        // 校验日历剩下的天数是否足够当前期间数量。一个期间至少为一天
        Date outlineBeginDate = (Date)model.getDataEntity().get("outlinebegindate");
        Date outlineEndDate = (Date)model.getDataEntity().get("outlineenddate");
        // Milliseconds between the two dates, divided by one day and truncated, plus one, so the
        // span counts inclusive days. Example: 2024-01-01 00:00:00 to 2024-12-31 23:59:59 is 365
        // whole days, plus one gives 366.
        int totaldays = (int)((outlineEndDate.getTime() - outlineBeginDate.getTime())
            / (1000 * 60 * 60 * 24)) + 1;

        // checkPerPeiordDate returns true on failure and shows the tip itself.
        if (checkPerPeiordDate(period, totaldays, truetimes))
        {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * 校验每个期间的最小天数
     * 
     * @param period
     * @param totaldays
     * @param truetimes
     * @return true：校验不通过
     */
    public boolean checkPerPeiordDate(int period, int totaldays, int truetimes)
    {
        // Each regular period needs at least one day and adjustment periods need none. Example:
        // 366 days and truetimes 4 allow up to 370 periods; 371 fails.
        boolean check = (period - truetimes) > totaldays;
        if (check)
        {
            plugin.getView().showTipNotification(
                ResManager.loadKDString("一个会计期间至少为一天，会计期间数不得多于当年天数和默认调整期数之和。", "PeriodOutlineFormHelper_4", "epm-epml-formplugin"));
        }
        return check;
    }

    /**
     * 根据日期自动生成list map，key：periodNumber、beginDate、endDate、quarter、isAdjustPeriod
     * 
     * @param generatetype
     * @param periodyear
     * @return
     */
    private List<Map<String, Object>> getPeriodList(String generatetype, int periodyear)
    {

        // Returns one map per period slot in order; regular periods take consecutive days from the
        // outline begin and adjustment periods sit between them without taking any days.
        List<Map<String, Object>> list = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        Map<String, Object> map = null;

        // Type "2" places the adjustment periods at the end of the year, type "3" doubles their
        // count, and any other value spreads them evenly.
        String adjusttype = (String)model.getValue("adjusttype");// 调整期策略
        int period = (int)model.getValue("period");// 期间数

        Date outlineBeginDate =
            (Date)model.getDataEntity().get("outlinebegindate"); // 当前会计年度开始时间
        Date outlineEndDate =
            (Date)model.getDataEntity().get("outlineenddate");// 结束日期
        c.setTime(outlineBeginDate);
        // An adjustment period uses the end of the regular period before it as both begin and end;
        // one that comes before any regular period gets today's date from this start value.
        Date endDate = getFormatEndDate(new Date()).getTime();// 结束日期，初始生成时为当天
        String isAdjustPeriod = "0";// 调整期0非调整、1调整

        DynamicObject group = (DynamicObject)model.getValue("group"); // 期间分配维度
        int times = group.getInt("times");// 独立调整次数

        // 按季调整时调整期数加倍
        int truetimes = "3".equals(adjusttype) ? times * 2 : times;

        // Holds the 1-based slot positions of the adjustment periods among all period slots.
        List<Integer> adjustPeriodNums = new ArrayList<>(truetimes);

        // 计算调整期在哪一期
        for (int i = 1; i <= truetimes; i++)
        {
            // Examples with 16 slots and truetimes 4: type "2" gives positions 13, 14, 15 and 16;
            // otherwise 16 / 4 = 4 gives 4, 8, 12 and 16, one after each quarter. The last
            // adjustment is always moved to the final slot.
            int dayOfPerPeriod = "2".equals(adjusttype)
                ? period - truetimes + i // 集中在年底
                : (period / truetimes) * i; // 平均分配
            if (i == truetimes)
            {// 最后一个调整期固定为最后一期
                dayOfPerPeriod = period;
            }
            adjustPeriodNums.add(dayOfPerPeriod);
        }

        // 计算每个期间的天数
        int totaldays =
            (int)((outlineEndDate.getTime() - outlineBeginDate.getTime()) / (1000 * 60 * 60 * 24))
                + 1;
        // Custom types give each regular period the floor of days divided by the regular count,
        // and the remainder falls into the last regular period, whose end is forced to the outline
        // end. Example: 366 days and 10 regular periods give 36 days each, so the tenth runs 42
        // days.
        int dayOfPerPeriod = totaldays / (period - truetimes);

        // periodindex is the number the next map gets, indexOfQuarter is the quarter reached so
        // far (0 until the first regular period), indexOfUnAdjustPeriod counts regular periods
        // emitted, and countOfUnAdjustPeriod is their total.
        int periodindex = 1;
        int indexOfQuarter = 0;
        int indexOfUnAdjustPeriod = 0;
        int countOfUnAdjustPeriod = period - truetimes;

        // c and outlineBeginDate move forward only on regular periods; adjustment slots take no
        // days.
        for (int i = 0; i < period; i++)
        {
            if (adjustPeriodNums.contains(i + 1))
            {
                isAdjustPeriod = "1";// 调整期：开始结束时间相同、期数与前一期相同
                // An adjustment normally reuses the number of the period before it, so the index
                // steps back first; it keeps a new number once quarter 4 is reached or when its
                // ordinal among adjustments is not below the regular count. Example, 16 monthly
                // slots with adjustments at 4, 8, 12 and 16: the first three reuse 3, 6 and 9, and
                // the year-end one, in quarter 4, gets 13.
                if (indexOfQuarter != 4 && adjustPeriodNums.indexOf(i + 1) + 1 < countOfUnAdjustPeriod)
                {
                    periodindex--;
                }
                // Both dates are the previous regular end; convertToMap turns them into 00:00:00
                // and 23:59:59 of that day, and the quarter is that of the period before.
                map = convertToMap(periodindex++, endDate, endDate, indexOfQuarter, isAdjustPeriod);
                list.add(map);
            }
            else
            {
                indexOfUnAdjustPeriod++;
                isAdjustPeriod = "0";
                // 非调整期：周为7天、自定义为平均天数；月份则需要根据每月的天数进行计算
                if (PeriodHelper.isWeekType(generatetype) || PeriodHelper.isCustomType(generatetype)) // c是开始时间
                {
                    if (PeriodHelper.isWeekType(generatetype))
                    {
                        // Weeks run seven days inclusive (begin plus 6); custom periods run
                        // dayOfPerPeriod days inclusive.
                        c.add(Calendar.DATE, 6);
                    }
                    else
                    {
                        c.add(Calendar.DATE, dayOfPerPeriod - 1);
                    }
                    endDate = c.getTime();
                }
                else
                {
                    // Month types end one month after the begin day, less one day, under the
                    // lenient Calendar. Examples: begin 2024-03-15 moves to 2024-04-15 and ends
                    // 2024-04-14; begin 2024-01-01 moves to 2024-02-01, and day 0 rolls back to
                    // 2024-01-31.
                    int curDate = c.get(Calendar.DATE);
                    int lastdayofcurmonth = c.getActualMaximum(Calendar.DATE);

                    c.add(Calendar.MONTH, 1);
                    int lastdayofnextmonth = c.getActualMaximum(Calendar.DATE);
                    int endday;
                    if (curDate == lastdayofcurmonth)
                    {// 开始时间为月底时，结束时间取下月倒数第二天
                        // Example: begin 2024-01-31 moves into February 2024, whose last day is
                        // 29, so the end is 2024-02-28.
                        endday = lastdayofnextmonth - 1;
                    }
                    else if (curDate > lastdayofnextmonth)
                    {// 如果开始的日期大于下个月的当月最后一天，则结束时间为下个月的最后一天
                        // Example: begin 2023-01-30 moves into February 2023, which has 28 days,
                        // so the end is 2023-02-28.
                        endday = lastdayofnextmonth;
                    }
                    else
                    {
                        // Day 0 is allowed here and means the last day of the month before.
                        endday = curDate - 1;
                    }
                    c.set(Calendar.DATE, endday);
                    endDate = c.getTime();
                }

                // 季度信息：未调整期才计算，如果大于4则置为4
                if (indexOfUnAdjustPeriod > ((countOfUnAdjustPeriod / 4) * indexOfQuarter))
                {
                    // Quarters advance when the regular count passes a multiple of one quarter's
                    // share. Example: 12 regular periods give a share of 3, so periods 1, 4, 7 and
                    // 10 open quarters 1 to 4; with 52 weeks the share is 13, so weeks 1, 14, 27
                    // and 40 open them.
                    indexOfQuarter++;
                    if (indexOfQuarter > 4)
                    {
                        indexOfQuarter = 4;
                    }

                }

                // 最后一个非调整期的结束日期取会计年度的结束日期
                if (indexOfUnAdjustPeriod == period - truetimes)
                {
                    // Example: 52 weeks over a 366-day outline end week 51 after 357 days, so the
                    // last week runs 366 - 357 = 9 days.
                    endDate = outlineEndDate;
                }

                // The map's begin is the running begin date, and periodindex then moves on to the
                // next number.
                map = convertToMap(periodindex++, outlineBeginDate, endDate, indexOfQuarter,
                    isAdjustPeriod);
                list.add(map);

                // c is on this period's end, so one day later is the next period's begin.
                c.add(Calendar.DATE, 1);
                outlineBeginDate = c.getTime(); // 本期结束日期的后一天为下期开始时间
            }

        }
        return list;
    }

    /**
     * 将期间信息转换为Map
     * 
     * @param i
     * @param beginDate
     * @param endDate
     * @param quarter
     * @param isAdjustPeriod
     * @return
     */
    private Map<String, Object> convertToMap(int i, Date beginDate, Date endDate, int quarter,
        String isAdjustPeriod)
    {
        // generatePeriod reads these keys by name, so renaming one here needs the same change
        // there; begin and end are normalised to the start and end of their days.
        Map<String, Object> map = new HashMap<>();
        Calendar todayStart = getFormatBeginDate(beginDate);
        Calendar todayEnd = getFormatEndDate(endDate);
        map.put("periodNumber", i);
        map.put("beginDate", todayStart.getTime());
        map.put("endDate", todayEnd.getTime());
        map.put("quarter", quarter);
        map.put("isAdjustPeriod", isAdjustPeriod);
        return map;
    }

    /**
     * 生成期间编号，调整期追加“(T)”
     *
     * @param generatetype
     * @param periodSize
     * @param year
     * @param periodNum
     * @param isAdjustPeriod
     * @return
     */
    public static String genPeriodNumber(String generatetype, int periodSize, int year, int periodNum,
        boolean isAdjustPeriod)
    {

        // Custom outlines with 100 or more periods get three digits for the period number, all
        // others two. Example: 2024 and period 7 give 202407, or 2024007 for a custom outline of
        // 120 periods; the sum is an int before any suffix is appended.
        int numbersize = (PeriodHelper.isCustomType(generatetype) && periodSize >= 100) ? 1000 : 100;
        return (year * numbersize + periodNum) + (isAdjustPeriod ? "(T)" : "");
    }

    /**
     * 按当前语言生成期间名称，调整期追加“(调整)”
     * 
     * @param year
     * @param periodNum
     * @param isAdjustPeriod
     * @param generatetype
     * @return
     */
    private String getPeriodName(int year, int periodNum, boolean isAdjustPeriod,
        String generatetype)
    {
        // pnumber pads the number to three digits for custom types and two otherwise, so 7 becomes
        // "007" or "07".
        String pnumber = PeriodHelper.isCustomType(generatetype)
            ? String.valueOf(1000 + periodNum).substring(1)
            : String.valueOf(1000 + periodNum).substring(2);
        String adjustStr =
            isAdjustPeriod ? ResManager.loadKDString("(调整)", "PeriodOutlineFormHelper_5", "epm-epml-formplugin", new Object[0])
                : "";
        String znFormat = ResManager.loadKDString("%1$d年%2$s期%3$s", "PeriodOutlineFormHelper_6", "epm-epml-formplugin", new Object[0]);
        String usFormat = ResManager.loadKDString("期 %1$s 年 %2$d %3$s", "PeriodOutlineFormHelper_7", "epm-epml-formplugin", new Object[0]);
        Lang lang = RequestContext.get().getLang();

        // The Chinese pattern receives the year and the unpadded number, the other pattern the
        // padded number and then the year, so each resource string must keep its placeholders in
        // that order and of that type.
        return Lang.zh_CN.equals(lang) ? String.format(znFormat, year, periodNum, adjustStr)
            : String.format(usFormat, pnumber, year, adjustStr);
    }

    /**
     * 根据分配维度的id获取其所有期间
     * 
     * @param outlineId
     */
    public Map<Object, DynamicObject> getPeriodListByOutlineId(long outlineId)
    {
        // Loads the epml_period objects of one outline through the cache helper, keyed by primary
        // key, and returns the map as loaded.
        QFilter[] qfArr = new QFilter[] {new QFilter("periodoutline", "=", outlineId)};

        Map<Object, DynamicObject> result =
            BusinessDataServiceHelper.loadFromCache("epml_period",
                "id,name,number,periodnumber,begindate,enddate,periodquarter,isadjustperiod",
                qfArr, "id");

        return result;
    }

    public void lockField()
    {
        // Reads the view's model rather than the model field; periodyear1 must hold a year, since
        // it is parsed before the group is checked.
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();

        int periodyear =
            Integer.parseInt(String.valueOf(model.getValue("periodyear1")));
        DynamicObject group = (DynamicObject)model.getValue("group");
        // 是否存在之前年度
        if (group != null)
        {
            // Earlier years of the same type lock both begin fields, since the begin follows from
            // the previous year's end; custom types may still edit the second begin field.
            QFilter qgroup = new QFilter("group", "=", group.getLong("id"));
            QFilter qperiodyear = new QFilter("periodyear", "<", periodyear);
            DynamicObjectCollection lastPeriods = QueryServiceHelper.query(
                "epml_periodoutline", "id,periodyear", new QFilter[] {qgroup, qperiodyear},
                "periodyear asc");
            if (!lastPeriods.isEmpty())
            {
                view.setEnable(Boolean.FALSE, new String[] {"outlinebegindate",
                    "outlinebegindate1"});
                if (PeriodHelper.isCustomType(group))
                {
                    view.setEnable(Boolean.TRUE, new String[] {"outlinebegindate1"});
                }
                // lastPeriods is ascending, so index 0 is the earliest stored year. Example:
                // stored 2021 and 2022 with 2023 selected offer the choices 2020 and 2023.
                List<ComboItem> comboitemList = new ArrayList<>();
                ComboEdit com = (ComboEdit)plugin.getControl("periodyear1");
                ComboItem lastitem = new ComboItem();
                LocaleString lcaption = new LocaleString(
                    String.valueOf(lastPeriods.get(0).getInt("periodyear") - 1));
                lastitem.setCaption(lcaption);
                lastitem.setValue(
                    String.valueOf(String.valueOf(lastPeriods.get(0).getInt("periodyear") - 1)));
                comboitemList.add(lastitem);
                ComboItem nextitem = new ComboItem();
                LocaleString ncaption = new LocaleString(String.valueOf(periodyear));
                nextitem.setCaption(ncaption);
                nextitem.setValue(String.valueOf(String.valueOf(periodyear)));
                comboitemList.add(nextitem);
                com.setComboItems(comboitemList);
            }

            // 是否存在下一年
            qperiodyear = new QFilter("periodyear", "=", periodyear + 1);
            // A stored following year freezes the year and all three dates, since checkData
            // requires this end to meet that year's begin.
            DynamicObject nextPeriod =
                QueryServiceHelper.queryOne("epml_periodoutline",
                    "id,outlinebegindate,outlineenddate", new QFilter[] {qgroup, qperiodyear});
            if (nextPeriod != null)
            {
                view.setEnable(Boolean.FALSE,
                    new String[] {"periodyear1", "outlinebegindate",
                        "outlinebegindate1", "outlineenddate"});
            }

            if (!OperationStatus.ADDNEW.equals(view.getFormShowParameter().getStatus()))
            {
                DynamicObjectCollection entry = model.getEntryEntity("period_entry");
                Object[] periodids = new Object[entry.size()];
                for (int i = 0; i < entry.size(); i++)
                {
                    periodids[i] = entry.get(i).get("periodid");
                }

               // With a following year present and the form not in add-new status, the year combo
               // is narrowed to the selected year alone.
               if(nextPeriod != null) {
                	setYearComs(periodyear, periodyear);
                }
            }
        }
    }

    public void setDateFormat()
    {
        // The user's date format from InteServiceHelper is pushed as the "df" key under the "item"
        // metadata of both begin-date controls, and both are then redrawn.
        IFormView view = plugin.getView();
        Long userID = RequestContext.get().getCurrUserId();
        String format = InteServiceHelper.getDateFormat(userID);
        Map<String, Object> editor = new HashMap<>();
        Map<String, Object> item = new HashMap<>();
        editor.put("df", format);
        item.put("item", editor);
        view.updateControlMetadata("outlinebegindate", item);
        view.updateControlMetadata("outlinebegindate1", item);
        view.updateView("outlinebegindate");
        view.updateView("outlinebegindate1");
    }

    /**
     * 属性侦听
     * 
     * @param e
     */
    public void propertyChanged(PropertyChangedArgs e)
    {
        // Only the first entry of the change set is read; obj is the entity that owns the changed
        // property, and rowIndex is used only by the entry date cases.
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject obj = (DynamicObject)changeData.getDataEntity();
        IFormView view = plugin.getView();
        String proName = e.getProperty().getName();
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        String generatetype = (String)model.getValue("generatetype");
        switch (proName)
        {
            case "period":// 期间数生成期间
                // period_nochange marks the event raised by restoring the old count below; the
                // flag is consumed here and that event is ignored.
                if (Boolean.TRUE.toString().equals(plugin.getPageCache().get("period_nochange")))
                {
                    plugin.getPageCache().remove("period_nochange");
                    return;
                }
                // Existing adjustment rows trigger a confirmation, because regeneration replaces
                // every row; period_novalid, set by confirmCallBack after Yes, skips this prompt
                // once.
                DynamicObjectCollection entrys = model.getEntryEntity("period_entry");
                DynamicObject hasadj = entrys.stream().filter(o -> o.getBoolean("isadjustperiod"))
                    .findFirst().orElseGet(() -> null);
                if (null != hasadj && !Boolean.TRUE.toString().equals(plugin.getPageCache().get("period_novalid")))
                {
                    plugin.getPageCache().put("period_newValue",
                        null != newValue ? String.valueOf(newValue) : "");
                    plugin.getPageCache().put("period_nochange", Boolean.TRUE.toString());
                    // The old count is put back while the user decides; period_newValue keeps the
                    // requested count, or an empty string for null, for confirmCallBack.
                    model.setValue("period", changeData.getOldValue());
                    view.showConfirm(
                        ResManager.loadKDString("调整期会消失，是否继续？", "PeriodOutlineFormHelper_27", "epm-epml-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(proName, plugin));
                    return;
                }
                // The skip flag is cleared so the next count change prompts again.
                plugin.getPageCache().remove("period_novalid");

                // 日历剩下的天数是否足够当前期间数量。一个期间至少为一天
                Date outlineBeginDate = (Date)model.getDataEntity().get("outlinebegindate");
                Date outlineEndDate = (Date)model.getDataEntity().get("outlineenddate");
                int totaldays = (int)((outlineEndDate.getTime() - outlineBeginDate.getTime()) / (1000 * 60 * 60 * 24))
                    + 1;

                String adjusttype = (String)model.getValue("adjusttype");
                DynamicObject group = (DynamicObject)model.getValue("group");
                int times = group.getInt("times");
                int truetimes = "3".equals(adjusttype) ? times * 2 : times;

                // With too many periods for the span, the count is clamped to the largest allowed
                // value inside beginInit/endInit and nothing is regenerated. Example: 366 days,
                // truetimes 4 and a request for 400 leave 370.
                if (checkPerPeiordDate((int)changeData.getNewValue(), totaldays, truetimes))
                {
                    model.beginInit();
                    model.setValue("period", totaldays + truetimes);
                    model.endInit();
                    view.updateView("period");
                }
                else
                {
                    generatePeriod();
                }
                model.setEntryCurrentRowIndex("period_entry", 0);// 选中第一行
                break;
            case "group":// 期间分配维度改变

                DynamicObject periodtype = (DynamicObject)obj.get("group");
                if (periodtype != null)
                {
                    long periodtype_id = (Long)periodtype.get("id");
                    // getYear also resets the periodyear1 options. The year written next is the
                    // latest existing year + 1, or the current calendar year when the type has none.
                    int periodyear = getYear(periodtype_id);
                    model.setValue("periodyear1", String.valueOf(periodyear));
                }
                break;
            case "periodyear1":// 期间年度
                // The selected year is copied into periodyear and, as an int, into number before
                // dates are derived; genPeriodDate then reads periodyear from the changed entity.
                String periodyear = (String)model.getValue("periodyear1");
                model.setValue("periodyear", periodyear);
                model.setValue("number", periodyear == null ? null : Integer.parseInt(periodyear));
                genPeriodDate(model, obj.getInt("periodyear"));
                if (newValue != null)
                {
                    // Periods are regenerated only when a year was chosen, not when the year was
                    // cleared.
                    generatePeriod();
                }
                break;
            case "outlinebegindate":// 输入开始日期
                // For non-custom types the derived end must fall in the selected year. Example for
                // 2024: begin 2023-02-01 ends 2024-01-31 and is kept; begin 2023-01-01 ends
                // 2023-12-31 and is refused; begin 2024-02-01 ends 2025-01-31 and is refused.
                if (!PeriodHelper.isCustomType(generatetype))
                {
                    Date endDate = calEndDate(model);
                    Calendar endCalendar = Calendar.getInstance();
                    endCalendar.setTime(endDate);
                    if (endCalendar.get(Calendar.YEAR) < obj.getInt("periodyear"))
                    {
                        model.setValue("outlinebegindate", changeData.getOldValue());
                        plugin.getView().showTipNotification(ResManager.loadKDString(
                            "结束日期不能在会计年度之前，请重新调整开始日期。", "PeriodOutlineFormHelper_8", "epm-epml-formplugin"));
                        return;
                    }
                    else if (endCalendar.get(Calendar.YEAR) > obj.getInt("periodyear"))
                    {
                        model.setValue("outlinebegindate", changeData.getOldValue());
                        plugin.getView().showTipNotification(ResManager.loadKDString(
                            "结束日期不能在会计年度之后，请重新调整开始日期。", "PeriodOutlineFormHelper_9", "epm-epml-formplugin"));
                        return;
                    }
                    setEndDate(model); // 根据开始时间计算结束时间
                }
                if (newValue != null)
                {
                    generatePeriod();
                }
                break;
            case "outlinebegindate1":// 开始日期1
                // An emptied second begin field is restored to its old value with a tip.
                if (newValue == null)
                {
                    model.setValue("outlinebegindate1", changeData.getOldValue());
                    plugin.getView().showTipNotification(
                        ResManager.loadKDString("开始日期不允许为空。", "PeriodOutlineFormHelper_10", "epm-epml-formplugin"));
                    break;
                }
                else
                {
                    model.setValue("outlinebegindate",
                        model.getValue("outlinebegindate1")); // 同步到outlinebegindate，由其变更事件处理结束日期
                }
                break;
            case "outlineenddate":// 结束日期
                // Clearing the end date leaves the rows as they are; any other end date rebuilds
                // them.
                if (newValue != null)
                {
                    generatePeriod();
                }
                break;
            case "enddate":// 结束日期
                // Row date edits cascade to neighbouring rows only for custom types; other types
                // leave the neighbours unchanged.
                if (PeriodHelper.isCustomType(generatetype))
                {
                    resetPeriodEntry(rowIndex, newValue, proName, model);
                }
                break;
            case "begindate":// 开始日期
                if (PeriodHelper.isCustomType(generatetype))
                {
                    resetPeriodEntry(rowIndex, newValue, proName, model);
                }
                break;
            case "generatetype": // 生成方式
                // Switching to custom copies the begin into the second begin field and enables the
                // period count for manual entry.
                if (PeriodHelper.isCustomType(generatetype))
                {
                    model.setValue("outlinebegindate1",
                        model.getValue("outlinebegindate"));
                    plugin.getView().setEnable(Boolean.TRUE, new String[] {"period"});
                }
                break;
            case "periodname":
                break;
        }

    }

    /**
     * 重设自定义类型的分录，重新设置调整期的日期
     * 
     * @param rowIndex
     * @param newValue
     * @param key
     * @param model
     */
    private void resetPeriodEntry(int rowIndex, Object newValue, String key, IDataModel model)
    {
        // Keeps custom rows contiguous after one row's date changes: adjustment rows take the same
        // single day as the regular period before them, and a regular period begins the day after
        // the previous regular end.
        DynamicObjectCollection entry = model.getEntryEntity("period_entry");
        Calendar c = Calendar.getInstance();
        IFormView view = plugin.getView();
        // c captures the new date before setDate alters that same Date object; each later write
        // formats c's day to the start or end of the day.
        c.setTime((Date)newValue);
        Integer[] dateParams = null;
        switch (key)
        {
            case "enddate":
                DynamicObject curPeriod = entry.get(rowIndex);
                // Example: row 5, a regular period, gets end 2024-05-20; the adjustment rows after
                // it become 2024-05-20 and the next regular row begins 2024-05-21.
                dateParams = new Integer[] {23, 59, 59};
                Date newDate = setDate((Date)newValue, dateParams);
                model.setValue("enddate", newDate, rowIndex);
                boolean curisAdjust = curPeriod.getBoolean("isadjustperiod");
                if (curisAdjust)
                { // 更改的是调整期，则本期开始结束日期相同，并向前同步到上一个非调整期的结束日期
                    model.beginInit();
                    model.setValue("begindate", getFormatBeginDate(c.getTime()).getTime(),
                        rowIndex);
                    model.endInit();
                    // Walking back stops at the first regular row, which ends on the new day;
                    // adjustment rows passed on the way get that day as begin and end.
                    for (int i = rowIndex - 1; i >= 0 && i < entry.size(); i--)
                    {
                        DynamicObject period = entry.get(i);
                        boolean isAdjust = period.getBoolean("isadjustperiod");
                        if (!isAdjust)
                        {
                            model.beginInit();
                            model.setValue("enddate", getFormatEndDate(c.getTime()).getTime(), i);
                            model.endInit();
                            view.updateView("enddate", i);
                            break;
                        }
                        else
                        {
                            Date adjustDate = getFormatEndDate(c.getTime()).getTime();
                            model.beginInit();
                            model.setValue("begindate", adjustDate, i);

                            model.setValue("enddate", adjustDate, i);
                            model.endInit();
                            view.updateView("begindate", i);
                            view.updateView("enddate", i);
                        }
                    }
                }
                // 为了避免重复计算：下一条的开始日期应该取决于上一期结束日期
                for (int i = rowIndex + 1; i < entry.size(); i++)
                {
                    // Walking forward, adjustment rows get c's day unchanged; only the first
                    // regular row moves one day on and ends the walk, so rows beyond it are left
                    // as they are.
                    DynamicObject period = entry.get(i);
                    boolean isAdjust = period.getBoolean("isadjustperiod");
                    if (!isAdjust)
                    {
                        c.add(Calendar.DAY_OF_MONTH, 1);
                        model.beginInit();
                        model.setValue("begindate", getFormatBeginDate(c.getTime()).getTime(),
                            i);
                        model.endInit();
                        view.updateView("begindate", i);
                        break;
                    }
                    else
                    {
                        model.beginInit();
                        model.setValue("begindate", getFormatBeginDate(c.getTime()).getTime(),
                            i);
                        model.setValue("enddate", getFormatEndDate(c.getTime()).getTime(), i);
                        model.endInit();
                        view.updateView("begindate", i);
                        view.updateView("enddate", i);
                    }
                }
                break;
            case "begindate":
                // Begin edits set 00:00:00 on the Date object itself before it is written.
                dateParams = new Integer[] {0, 0, 0};
                Date newBeginDate = setDate((Date)newValue, dateParams);
                DynamicObject curPeriod1 = entry.get(rowIndex);
                model.setValue("begindate", newBeginDate, rowIndex);
                boolean curisAdjust1 = curPeriod1.getBoolean("isadjustperiod");
                // An adjustment row's end follows its new begin; the same day then spreads back to
                // the nearest regular row's end and forward to the next regular row, which begins
                // the day after.
                if (curisAdjust1)
                {
                    model.beginInit();
                    model.setValue("enddate", getFormatEndDate(c.getTime()).getTime(), rowIndex);
                    model.endInit();
                    view.updateView("enddate", rowIndex);
                    // 向前同步到上一个非调整期的结束日期
                    int i = rowIndex - 1;

                    for (; i >= 0 && i < entry.size(); i--)
                    {
                        DynamicObject period = entry.get(i);
                        boolean isAdjust = period.getBoolean("isadjustperiod");
                        if (isAdjust)
                        {
                            Date adjustDate = getFormatEndDate(c.getTime()).getTime();
                            model.beginInit();
                            model.setValue("begindate", adjustDate, i);

                            model.setValue("enddate", adjustDate, i);
                            model.endInit();
                            view.updateView("begindate", i);
                            view.updateView("enddate", i);
                        }
                        else
                        {
                            model.beginInit();
                            model.setValue("enddate", getFormatEndDate(c.getTime()).getTime(), i);
                            model.endInit();
                            view.updateView("enddate", i);
                            break;
                        }
                    }
                    // 为了避免重复计算：下一条的开始日期应该取决于上一期结束日期
                    for (i = rowIndex + 1; i < entry.size(); i++)
                    {
                        DynamicObject period = entry.get(i);
                        boolean isAdjust = period.getBoolean("isadjustperiod");
                        if (!isAdjust)
                        {
                            c.add(Calendar.DAY_OF_MONTH, 1);
                            model.beginInit();
                            model.setValue("begindate", getFormatBeginDate(c.getTime()).getTime(),
                                i);
                            model.endInit();
                            view.updateView("begindate", i);
                            break;
                        }
                        else
                        {
                            Date adjustDate = getFormatEndDate(c.getTime()).getTime();
                            model.beginInit();
                            model.setValue("begindate", adjustDate, i);
                            model.setValue("enddate", adjustDate, i);
                            model.endInit();
                            view.updateView("begindate", i);
                            view.updateView("enddate", i);
                        }
                    }
                }
                else
                {
                    // 开始时间减一天即为上一期的结束时间
                    c.add(Calendar.DAY_OF_MONTH, -1);
                    // Example: a regular row's begin set to 2024-06-10 ends the nearest earlier
                    // regular row on 2024-06-09 and gives any adjustment rows between them
                    // 2024-06-09; later rows are left as they are.
                    for (int i = rowIndex - 1; i >= 0 && i < entry.size(); i--)
                    {
                        DynamicObject period = entry.get(i);
                        boolean isAdjust = period.getBoolean("isadjustperiod");
                        if (!isAdjust)
                        {
                            model.beginInit();
                            model.setValue("enddate", getFormatEndDate(c.getTime()).getTime(), i);
                            model.endInit();
                            view.updateView("enddate", i);
                            break;
                        }
                        else
                        {
                            Date adjustDate = getFormatEndDate(c.getTime()).getTime();
                            model.beginInit();
                            model.setValue("begindate", adjustDate, i);

                            model.setValue("enddate", adjustDate, i);
                            model.endInit();
                            view.updateView("begindate", i);
                            view.updateView("enddate", i);
                        }
                    }
                }

                break;
        }

    }

    /* ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓自定义日期↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓ */
    /**
     * 判断当前选择的期间分录之后是否能增加一个新的分录<br/>
     * 同一季度内不能插行，调整期之后不能插行；最后一行之前已有三个连续调整期时不能插行
     * 
     * @param model
     * @return true：可以插行
     */
    private boolean checkCanotInsert(IDataModel model)
    {
        DynamicObjectCollection entrys = model.getEntryEntity("period_entry");
        int size = entrys.size();
        int index = model.getEntryCurrentRowIndex("period_entry");
        // -1 means no row is selected, which refuses the insert.
        if (index == -1)
        {
            return false;
        }
        else if (index < size - 1)
        {
            // Inside the grid, insertion is refused when the next row has the same quarter
            // (mid-quarter) or when the selected row is already an adjustment. Example: with
            // quarters 1, 1, 1, 2 only the third row allows an insert.
            DynamicObject curEntry = entrys.get(index);
            int curperiodquarter = curEntry.getInt("periodquarter");
            boolean curIsAdjust = curEntry.getBoolean("isadjustperiod");

            DynamicObject nextEntry = entrys.get(index + 1);
            int nextperiodquarter = nextEntry.getInt("periodquarter");

            if (curperiodquarter == nextperiodquarter)
            {
                return false;
            }
            else if (curIsAdjust)
            {
                return false;
            }

        }
        else if (index > 1)
        {
            // At the last row, the selected row and the two before it are checked, and three
            // adjustment rows there refuse further inserts; a last row at index 0 or 1 allows the
            // insert.
            DynamicObjectCollection lastThreeEntitys = new DynamicObjectCollection();
            lastThreeEntitys.add(entrys.get(index));
            lastThreeEntitys.add(entrys.get(index - 1));
            lastThreeEntitys.add(entrys.get(index - 2));
            if (3 == lastThreeEntitys.stream().filter(e -> e.getBoolean("isadjustperiod")).count())
            {
                return false;
            }
        }

        return true;
    }

    /**
     * 判断指定索引的期间明细是否为调整期
     * 
     * @param model
     * @param index
     * @return true：是调整期
     */
    private boolean checkIsAdjust(IDataModel model, int index)
    {
        DynamicObject curEntry = model.getEntryEntity("period_entry").get(index);
        return curEntry.getBoolean("isadjustperiod");
    }

    /**
     * 判断指定索引的期间明细是否为最后一个调整期
     * 
     * @param model
     * @param index
     * @return true：是最后一个调整期
     */
    private boolean checkIsLastAdjust(IDataModel model, int index)
    {
        DynamicObjectCollection entryEntitys = model.getEntryEntity("period_entry");
        int lastIndex = entryEntitys.size() - 1;
        // True at the final row or when the next row is a regular period, so only the last
        // adjustment of a run qualifies.
        return index == lastIndex ? true : !entryEntitys.get(index + 1).getBoolean("isadjustperiod");
    }

    /**
     * 设置调整期的相关属性<br/>
     * 期间编号、编码、开始日期、结束日期、期间名称，开始和结束日期均与上一期保持一致。
     */
    private void setAdjustPeriodEntry()
    {
        // Fills the blank row that beforeAdjust inserted and selected; reached that way, row is at
        // least 1, so the previous row exists.
        int row = model.getEntryCurrentRowIndex("period_entry");
        int size = model.getEntryEntity("period_entry").size();
        DynamicObject periousEntry = model.getEntryEntity("period_entry").get(row - 1);
        int year = Integer.parseInt(String.valueOf(model.getValue("periodyear1")));
        String generatetype = model.getDataEntity().getString("generatetype");
        if (periousEntry != null)
        {
            model.beginInit();
            // 当调整期是整个列表中最后一行时，期间编号自增长
            int periodnumber =
                (size - 1 == row) ? periousEntry.getInt("periodnumber") + 1 : periousEntry.getInt("periodnumber");
            // A row at the end of the grid gets the previous number plus 1, and anywhere else it
            // repeats the previous number. Example: after period 12 at the end it becomes 13;
            // after period 3 mid-year it stays 3.
            model.setValue("periodnumber", periodnumber, row);
            model.setValue("periodnumber2",
                genPeriodNumber(generatetype, size, year, periodnumber, true), row);

            // Begin is the start of the previous row's end day and end is that previous end
            // itself, so the row covers that single day.
            model.setValue("begindate",
                getFormatBeginDate(periousEntry.getDate("enddate")).getTime(), row);
            model.setValue("enddate", periousEntry.get("enddate"), row);
            // Reads the number back from the current row, which is the new row.
            model.setValue("periodname", getPeriodName(year, (Integer)model.getValue("periodnumber"),
                true, (String)model.getValue("generatetype")), row);
            // The period count grows by one so it stays equal to the row count that checkData
            // compares it with.
            resetPeriod(model, 1);
            model.endInit();
            plugin.getView().updateView("period");
            plugin.getView().updateView("periodnumber", row);
            plugin.getView().updateView("periodnumber2", row);
            plugin.getView().updateView("periodname", row);

            plugin.getView().updateView("begindate", row);
            plugin.getView().updateView("enddate", row);

            // Quarter and adjustment flag are written after endInit, taking the quarter of the row
            // before.
            model.setValue("periodquarter", periousEntry.get("periodquarter"),
                row); // 调整期的季度信息与上一期保持一致
            model.setValue("isadjustperiod", "1", row);

        }
    }

    /**
     * 每次进行新增调整期或删除调整期操作后，需要修改期数
     * 
     * @param model
     * @param count
     */
    private void resetPeriod(IDataModel model, int count)
    {
        // count is +1 after an insert and -1 after a delete; period must already hold an int.
        int period = (int)model.getValue("period");
        model.setValue("period", period + count);
    }

    /**
     * 调整期新增、删除前判断：<br/>
     * 新增时仅允许在季度末期间或年末期间之后增加调整期；<br/>
     * 删除时仅允许删除调整期，且最后一期之后的调整期只能删除最后一个，已被引用的调整期不能删除
     * 
     * @param insert
     *            true：新增调整期
     * @return 校验不通过时的提示信息
     */
    public Optional<String> beforeAdjust(boolean insert)
    {
        // Returns a message to show when the action is refused; an empty result means the row was
        // inserted or deleted here, and adjust must follow to finish the change.
        DynamicObjectCollection entrys = model.getEntryEntity("period_entry");
        if (entrys.size() == 0)
        {
            return Optional.of(ResManager.loadKDString("请先生成调整期。", "PeriodOutlineFormHelper_11", "epm-epml-formplugin", new Object[0]));
        }

        if (insert)
        {
            boolean r = checkCanotInsert(model);
            if (!r)
            {
                return Optional.of(ResManager.loadKDString(
                    "仅会计年度的季度末期间或年末期间可增加调整期。其中，季度末期间可新增一个调整期，年末期间可新增三个调整期。",
                    "PeriodOutlineFormHelper_12", "epm-epml-formplugin", new Object[0]));
            }
            else
            {
                if (model.getEntryEntity("period_entry").isEmpty())
                {
                    return Optional.empty();
                }
                int index = model.getEntryCurrentRowIndex("period_entry");
                // The blank row goes right after the selection and becomes current, so
                // setAdjustPeriodEntry, run by adjust(true), fills that row.
                model.insertEntryRow("period_entry", index + 1);
                model.setEntryCurrentRowIndex("period_entry", index + 1);
                EntryGrid grid = (EntryGrid)plugin.getControl("period_entry");
                grid.selectRows(index + 1);
                return Optional.empty();
            }
        }
        else
        {
            // Deletion needs a selected adjustment row that ends its run and that no other data
            // references.
            int index = model.getEntryCurrentRowIndex("period_entry");
            if (index == -1)
            {
                return Optional.of(
                    ResManager.loadKDString("请先选中行。", "PeriodOutlineFormHelper_13", "epm-epml-formplugin", new Object[0]));
            }
            boolean isAdjust = checkIsAdjust(model, index);
            if (!isAdjust)
            {
                return Optional
                    .of(ResManager.loadKDString("只能删除调整期分录。", "PeriodOutlineFormHelper_14", "epm-epml-formplugin", new Object[0]));
            }
            // Example: with adjustments in the last three rows, only the final row may be removed.
            boolean isLastAdjust = checkIsLastAdjust(model, index);
            if (!isLastAdjust)
            {
                return Optional.of(
                    ResManager.loadKDString("最后一期之后的调整期只能删除最后的调整期。", "PeriodOutlineFormHelper_15", "epm-epml-formplugin", new Object[0]));
            }

            // 判断是否被引用
            long periodId = model.getEntryRowEntity("period_entry", index).getLong("periodid");
            // Rows without a periodid skip the reference check; otherwise a non-empty name from
            // PeriodUtilNew.isReferenced refuses the deletion.
            if (IDUtils.isNotNull(periodId))
            {
                String refName = PeriodUtilNew.isReferenced(Lists.<Object>newArrayList(periodId),
                    "epml_period");
                if (!StringUtils.isEmpty(refName))
                {
                    return Optional.of(
                        ResManager.loadKDString("该调整期已被引用，无法删除。", "PeriodOutlineFormHelper_16", "epm-epml-formplugin", new Object[0]));
                }
            }

            if (model.getEntryEntity("period_entry").isEmpty())
            {
                return Optional.empty();
            }
            // The row is removed here, and adjust(false) then lowers the period count by one.
            model.deleteEntryRow("period_entry", index);

            return Optional.empty();
        }
    }

    /**
     * 新增调整期、删除调整期
     */
    public void adjust(boolean insert)
    {
        if (insert)
        {
            setAdjustPeriodEntry();
        }
        else
        {
            model.beginInit();
            resetPeriod(model, -1);
            model.endInit();
            plugin.getView().updateView("period");
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent evt)
    {
        // The callback id is the property name given to ConfirmCallBackListener in
        // propertyChanged, so "period" is the only id handled.
        String callBackId = evt.getCallBackId();
        switch (callBackId)
        {
            case "period":
                // Cancel keeps the old count that propertyChanged already restored.
                if (MessageBoxResult.Yes == evt.getResult())
                {
                    String period_newValue = plugin.getPageCache().get("period_newValue");
                    plugin.getPageCache().put("period_novalid", Boolean.TRUE.toString());
                    // period_novalid is set first so the resulting period event skips the
                    // confirmation and regenerates; an empty stored value becomes 1.
                    model.setValue("period",
                        StringUtils.isEmpty(period_newValue) ? 1 : Integer.parseInt(period_newValue));
                }
                break;
        }
    }

    public boolean checkData()
    {
        // Dates are compared as yyyyMMdd integers, so only the calendar day counts and times are
        // ignored; 2024-01-01 23:59:59 becomes 20240101.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
        IFormView view = plugin.getView();
        Date outlineBeginDate = (Date)model.getDataEntity().get("outlinebegindate");
        int outLineBeginDateIntVal = Integer.parseInt(sdf1.format(outlineBeginDate));
        Date outlineEndDate = (Date)model.getDataEntity().get("outlineenddate");
        int outlineEndDateIntVal = Integer.parseInt(sdf1.format(outlineEndDate));
        Calendar beginCal = Calendar.getInstance();
        beginCal.setTime(outlineBeginDate);
        int periodYear = model.getDataEntity().getInt("periodyear1");
        DynamicObjectCollection list = model.getEntryEntity("period_entry");
        if (list.isEmpty())
        {
            view.showTipNotification(
                ResManager.loadKDString("请先进行会计期间生成操作。", "PeriodOutlineFormHelper_17", "epm-epml-formplugin", new Object[0]));
            return false;
        }
        int periodcount = (int)model.getValue("period");
        int entryCount = model.getEntryRowCount("period_entry");
        // The period field must match the row count, which setAdjustPeriodEntry and adjust keep in
        // step.
        if (periodcount != entryCount)
        {
            view.showTipNotification(ResManager.loadKDString("会计期间数不等于期间明细分录数量。",
                "PeriodOutlineFormHelper_18", "epm-epml-formplugin", new Object[0]));
            return false;
        }
        Date firstEntryDate = list.get(0).getDate("begindate");
        int firstEntryDateIntVal = Integer.parseInt(sdf1.format(firstEntryDate));
        // 期间明细分录中，第一期
        if (firstEntryDateIntVal != outLineBeginDateIntVal)
        {
            view.showTipNotification(ResManager.loadKDString("会计期间明细里的开始日期和基本信息中的开始日期不一致。",
                "PeriodOutlineFormHelper_19", "epm-epml-formplugin", new Object[0]));
            return false;
        }

        int dayOfMonth = beginCal.get(Calendar.DAY_OF_MONTH);
        String generatetype = (String)model.getValue("generatetype");
        // Non-custom types must begin on the first of a month; a begin of 2024-04-15 is refused
        // unless the type is custom.
        if (dayOfMonth != 1 && !PeriodHelper.isCustomType(generatetype))
        {
            view.showTipNotification(
                ResManager.loadKDString("只有当生成方式为自定义时，开始日期才可以定义到非1号日期。",
                    "PeriodOutlineFormHelper_20", "epm-epml-formplugin"));
            return false;
        }

        if (PeriodHelper.isCustomType(generatetype))
        {
            // 每一期的开始日期不能超过结束日期，每一期的调整期的开始日期应该等于结束日期，且与上一期的结束日期相同
            // 最后一期的非调整期的结束日期需要跟基本信息里的结束日期对的上
            DynamicObjectCollection periodentry = model.getEntryEntity("period_entry");
            // lastEndDate tracks the end of the latest regular row only; adjustment rows before
            // the first regular row have nothing to compare with and pass this check.
            Date lastEndDate = null;
            int lastEndDateIntVal = 0;
            for (int i = 0; i < periodentry.size(); i++)
            {
                DynamicObject period = periodentry.get(i);
                Date beginDate = period.getDate("begindate");
                Date endDate = period.getDate("enddate");
                String beginDateStr = sdf1.format(beginDate);
                String endDateStr = sdf1.format(endDate);
                int beginDateIntVal = Integer.parseInt(beginDateStr);
                int endDateIntVal = Integer.parseInt(endDateStr);
                boolean isAdjust = period.getBoolean("isadjustperiod");
                if (beginDateIntVal > endDateIntVal)
                {
                    view.showTipNotification(ResManager.loadKDString("每一期明细期间的开始日期不能大于结束日期。",
                        "PeriodOutlineFormHelper_21", "epm-epml-formplugin"));
                    return false;
                }

                // An adjustment row must be a single day equal to the latest regular end.
                if (lastEndDate != null)
                {
                    String lastEndDateStr = sdf1.format(lastEndDate);
                    lastEndDateIntVal = Integer.parseInt(lastEndDateStr);
                    if (isAdjust
                        && (beginDateIntVal != endDateIntVal || lastEndDateIntVal != beginDateIntVal))
                    {
                        view.showTipNotification(ResManager.loadKDString(
                            "每一期调整期的开始日期应该等于结束日期，且与上一个非调整的结束日期相同。",
                            "PeriodOutlineFormHelper_22", "epm-epml-formplugin"));
                        return false;
                    }
                }
                if (!isAdjust)
                {
                    lastEndDate = endDate;
                    String lastEndDateStr = sdf1.format(lastEndDate);
                    lastEndDateIntVal = Integer.parseInt(lastEndDateStr);
                }
            }

            // 最后一期
            if (lastEndDateIntVal != outlineEndDateIntVal)
            {
                // With no regular row, lastEndDateIntVal stays 0 and this check fails.
                view.showTipNotification(ResManager.loadKDString(
                    "最后一期非调整期的结束日期与基本信息中的结束日期不一致。", "PeriodOutlineFormHelper_23", "epm-epml-formplugin"));
                return false;
            }
        }

        // 判断会计年度是否和包含连续的期间
        DynamicObject type = (DynamicObject)model.getValue("group");
        // Other outlines of the same type are compared; outside add-new status the record's own id
        // is excluded so it is not counted as a neighbour.
        QFilter filter = new QFilter("group", "=", type.getPkValue());
        if (!OperationStatus.ADDNEW.equals(view.getFormShowParameter().getStatus()))
        {
            filter.and("id", "!=", model.getValue("id")); // 修改时排除当前记录
        }
        DynamicObjectCollection periodoutlines = QueryServiceHelper.query(
            "epml_periodoutline", String.join(",", "periodyear", "outlinebegindate"),
            filter.toArray());
        // 3000 and 0 are start values; if both survive, no other outline exists and the range
        // check is skipped.
        int maxYear = 0;
        int minYear = 3000;
        for (DynamicObject periodoutline : periodoutlines)
        {
            Date begindate = periodoutline.getDate("outlinebegindate");
            int year = periodoutline.getInt("periodyear");
            maxYear = maxYear > year ? maxYear : year;
            minYear = minYear < year ? minYear : year;
            // A stored next year must begin on the day after this end, compared by year, month and
            // day. Example: an end of 2024-12-31 requires that year to begin 2025-01-01.
            if (year == periodYear + 1)
            {
                // 下一个会计年度的开始日期应该是当前结束日期的下一天
                Calendar c = Calendar.getInstance();
                c.setTime(outlineEndDate);
                c.add(Calendar.DAY_OF_MONTH, 1);
                int curYear = c.get(Calendar.YEAR);
                int curMonth = c.get(Calendar.MONTH);
                int curDate = c.get(Calendar.DAY_OF_MONTH);

                c.setTime(begindate);
                int nextYear = c.get(Calendar.YEAR);
                int nextMonth = c.get(Calendar.MONTH);
                int nextDate = c.get(Calendar.DAY_OF_MONTH);
                if (curYear == nextYear && curMonth == nextMonth && curDate == nextDate)
                {
                    continue;
                }
                view.showTipNotification(ResManager.loadKDString("会计期间的结束日期应该与下一年度的开始日期保持连续。",
                    "PeriodOutlineFormHelper_24", "epm-epml-formplugin", new Object[0]));
                return false;
            }
        }

        if (minYear != 3000 && maxYear != 0)
        {
            // The year must touch the stored range. Example: stored years 2022 to 2024 allow only
            // 2021 to 2025.
            if (periodYear < minYear - 1 || periodYear > maxYear + 1)
            {
                view.showTipNotification(ResManager.loadKDString("不允许跨年增加会计期间。",
                    "PeriodOutlineFormHelper_25", "epm-epml-formplugin", new Object[0]));
                return false;
            }
        }

        // 所有期间明细的期间名称不能为空
        for (DynamicObject period : list)
        {
            // A null or empty name on any row refuses the save.
            String periodName = period.getString("periodname");
            if (periodName == null || periodName.isEmpty())
            {
                view.showTipNotification(
                    ResManager.loadKDString("期间名称不能为空。", "PeriodOutlineFormHelper_26", "epm-epml-formplugin", new Object[0]));
                return false;
            }
        }

        return true;
    }
}
