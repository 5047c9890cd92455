/*
 * Holds a single subscribe int, set only through the constructor and read through getSubscribe.
 */
package id.garderio.garderio.models;

public class Settings {

    private int subscribe;

    public Settings(int subscribe) {
        this.subscribe = subscribe;
    }

    public Settings() {

    }

    public int getSubscribe() {
        return subscribe;
    }

}
