/*
 * Combines each model's own sync string into one JSON array string, which sendModelList uses as
 * the body for a batch upload.
 */
package com.fenrozo.synchableapplication;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.List;

public class SynchableModelSerializer {


    public String getModelListSynchString(List<? extends SynchronizableModel> syncObjects){
        JsonArray array = new JsonArray();
        JsonParser parser = new JsonParser();
        for (SynchronizableModel m : syncObjects) {
            // Parsing instead of adding the raw string keeps each element a JSON value rather than
            // a quoted string; an empty list yields "[]".
            array.add(parser.parse(m.getModelSynchString()));
        }
        return array.toString();
    }
}
