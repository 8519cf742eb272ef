package aro.tamantamin.katalan.modelAdapter;

/**
 * One entry of the bundled JSON as a row shows it; poRoad is its JSON index and hasSRoad its star
 * ("1" starred, "0" not) from the array_pref preference.
 */
public class Item {
    private int poRoad;
    private int hasSRoad;
    private String manName;
    private String descriptionRoad;
    private String imageNameRoad;
    private String fileNameRoad;

    public void setPoRoad(int poRoad) {
        this.poRoad = poRoad;
    }

    public int getHasSRoad() {
        return hasSRoad;
    }

    public void setHasSRoad(int hasSRoad) {
        this.hasSRoad = hasSRoad;
    }

    public String getManName() {
        return manName;
    }

    public void setManName(String manName) {
        this.manName = manName;
    }

    public String getDescriptionRoad() {
        return descriptionRoad;
    }

    public void setDescriptionRoad(String descriptionRoad) {
        this.descriptionRoad = descriptionRoad;
    }

    public String getImageNameRoad() {
        return imageNameRoad;
    }

    public void setImageNameRoad(String imageNameRoad) {
        this.imageNameRoad = imageNameRoad;
    }

    public void setFileNameRoad(String fileNameRoad) {
        this.fileNameRoad = fileNameRoad;
    }
}
