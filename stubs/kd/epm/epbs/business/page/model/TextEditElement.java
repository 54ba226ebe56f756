// Stand-in for the base module's element of a dynamic page holding a value of the kind "text" (kd.epm.epbs):
// its edit style (0 plain, 2 with a button) and the icon of its button.
package kd.epm.epbs.business.page.model;

public class TextEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private int editStyle;

    private String textBtnIcon;

    @Override
    public String getType() {
        return "text";
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    public void setTextBtnIcon(String textBtnIcon) {
        this.textBtnIcon = textBtnIcon;
    }
}
