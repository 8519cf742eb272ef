package aro.tamantamin.katalan.modelAdapter;

/**
 * One entry of the bundled JSON as a row shows it; position is its JSON index and hasStar its star
 * ("1" starred, "0" not) from the array_pref preference.
 */
public class Item {
    /**
     * This is the JSON index, which differs from the row position in the starred list.
     */
    private int position;
    /**
     * Mirrors one element of array_pref; only 1 is treated as starred.
     */
    private int hasStar;
    private String name;
    private String description;
    private String imageName;
    private String fileName;

    public void setPosition(int position) {
        this.position = position;
    }

    public int getHasStar() {
        return hasStar;
    }

    public void setHasStar(int hasStar) {
        this.hasStar = hasStar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
