package items;

/** A row with a radio button, for choosing one of a list. */
public class ChoiceItem extends CheckItem {

    public ChoiceItem(int id, String title, boolean checked) {
        super(id, title, checked);
    }
}
