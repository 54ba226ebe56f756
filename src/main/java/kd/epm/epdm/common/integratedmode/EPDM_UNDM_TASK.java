package kd.epm.epdm.common.integratedmode;

/**
 * The storage scheme of an integrated model (a row of epdm_undm_task): the model it stores (linkmodelid),
 * its run mode act (1 on a schedule, 2 at once), write type (1 the full table, else a write mode by
 * variables), cron parts, enabled state depstatus (3 enabled, 0 disabled; D saved, A saved and run), run
 * status, schedule, variables varcfg (JSON) and the design it stores (content, JSON).
 */
public class EPDM_UNDM_TASK {

    private Long id;
    private String number;
    private String name;
    private String type;
    private String act;
    private String minute;
    private String hour;
    private String day;
    private String month;
    private String week;
    private Long linkmodelid;
    private String runstatus;
    private String depstatus;
    private String schedule;
    private String varcfg;
    private String content;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public String getMinute() {
        return minute;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public Long getLinkmodelid() {
        return linkmodelid;
    }

    public void setLinkmodelid(Long linkmodelid) {
        this.linkmodelid = linkmodelid;
    }

    public String getRunstatus() {
        return runstatus;
    }

    public void setRunstatus(String runstatus) {
        this.runstatus = runstatus;
    }

    public String getDepstatus() {
        return depstatus;
    }

    public void setDepstatus(String depstatus) {
        this.depstatus = depstatus;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public String getVarcfg() {
        return varcfg;
    }

    public void setVarcfg(String varcfg) {
        this.varcfg = varcfg;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
