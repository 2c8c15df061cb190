// Stand-in for the IO SDK's field: a name and a type, read and written by Jackson.
package com.pb.spectrum.iosdk.datasource;

public class Field {

    private String name;
    private String type;

    public Field() {
    }

    public Field(String name, String type) {
        this.name = name;
        this.type = type;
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
}
