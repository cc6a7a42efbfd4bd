// Stand-in for Firebase Realtime Database: the value a transaction reads and replaces, held in the
// same tree form as the database (see Mapper).
package com.google.firebase.database;

public class MutableData {

    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType) {
        return Mapper.toJava(value, valueType);
    }

    public void setValue(Object value) {
        this.value = Mapper.toTree(value);
    }
}
