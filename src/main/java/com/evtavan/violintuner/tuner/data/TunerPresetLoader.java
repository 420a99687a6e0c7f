/*
 * Eagerly built singleton that parses an embedded JSON document into TunerPreset objects keyed by
 * preset id. The private constructor calls loadPresets once, which reads each listed id from the
 * JSON, turns every pitch entry into a pair of its name and a list of name/key string pairs, and
 * then stores the finished preset in the map. getPreset looks presets up and returns null for an
 * id that was not loaded. Any parse failure is caught and logged, which leaves out the preset
 * being read at that moment and every one listed after it.
 */
package com.evtavan.violintuner.tuner.data;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TunerPresetLoader {

    /**
     * Created during class initialization, so parsing happens the first time the class is used.
     */
    public static TunerPresetLoader instance = new TunerPresetLoader();

    /**
     * Maps preset id to its parsed preset; it is written only during construction.
     */
    private Map<String, TunerPreset> presets = new HashMap<String, TunerPreset>();

    private TunerPresetLoader() {
        loadPresets();
    }

    private void loadPresets() {
        try {
            String rawJson = this.getRawJson();

            List<String> presetList = new ArrayList<String>();
            // Only this id is read; any other top-level keys in the JSON are ignored.
            presetList.add("ukelele");

            JSONObject jsonObject = new JSONObject(rawJson);

            for (String presetId : presetList) {
                TunerPreset preset = new TunerPreset();

                // getJSONObject throws if the id is absent. The catch below then skips this preset
                // and any listed after it.
                JSONObject jsonPreset = jsonObject.getJSONObject(presetId);
                JSONArray pitches = jsonPreset.getJSONArray("pitches");

                // Pitches keep the order of the JSON array, and each key list keeps the order of
                // its keys array.
                for (int i=0; i < pitches.length(); i++) {
                    JSONObject pitch = pitches.getJSONObject(i);
                    String pitchName = pitch.getString("name");

                    List<Pair<String, String>> keys = new ArrayList<Pair<String, String>>();
                    JSONArray jKeys = pitch.getJSONArray("keys");
                    // For example, the first pitch "G-D-A-E" yields four pairs, the first of which
                    // carries key "e2".
                    for (int j=0; j < jKeys.length(); j++) {
                        JSONObject jKey = jKeys.getJSONObject(j);
                        String name = jKey.getString("name");
                        String key = jKey.getString("key");
                        keys.add(new Pair<String, String>(name, key));
                    }

                    preset.pitches.add(new Pair<String, List<Pair<String, String>>>(pitchName, keys));
                }

                // Both fields must be present, because getString throws when a key is missing, and
                // the preset would then not be stored.
                String tips = jsonPreset.getString("tips");
                String name = jsonPreset.getString("name");

                // The put happens only after every pitch has parsed, so a partially parsed preset
                // never reaches the map.
                this.presets.put(presetId, preset);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public TunerPreset getPreset(String id) {
        // Returns null for an unknown id or for a preset whose parsing failed.
        return presets.get(id);
    }

    private String getRawJson() {
        // The document has one top-level object per preset, with tips (HTML-formatted text), id,
        // pitches and name. Each of the 15 pitch entries has a name and a keys array of four
        // objects, each holding a name and a key string.
        String json = "{\"ukelele\":{\"tips\":\"<b>认识空弦</b><br/>把尤克里里正对自己，从右边数第一根简谱是6，音名是A。第二根简谱是3，音名是E。第三根简谱是1，音名是C，它也是最粗的一根。第四根简谱是5，音名是G。从右到左也就是从第一根到第四根依次为6、3、1、5 。<br/><br/><b>正确拿起</b><br/>抱起尤克里里琴头，握住琴颈，便于按弦，吉他后方贴紧肚皮，另一只手臂略夹住尤克里里尾部。由前面介绍的可知，从上到下弹起依次是5、1、3、6 。<br/><br/><b>开始调音</b><br/>确保周围环境安静打开调音器，并弹奏任意空弦。调音器的指针偏左且音准提示为偏低时，音偏低了。指针偏右且音准提示为偏高时，音偏高了。即刻旋转调音手柄使指针居中，这时指针指在中央，且音准提示为正常时，音即调准。\",\"id\":\"ukelele\",\"pitches\":[\n" +
                "{\"name\":\"G-D-A-E\",\"keys\":[{\"name\":\"一弦\",\"key\":\"e2\"},{\"name\":\"二弦\",\"key\":\"a1\"},{\"name\":\"三弦\",\"key\":\"d1\"},{\"name\":\"四弦\",\"key\":\"g\"}]},\n" +
                "{\"name\":\"D-A-E-B\",\"keys\":[{\"name\":\"一弦\",\"key\":\"b2\"},{\"name\":\"二弦\",\"key\":\"e2\"},{\"name\":\"三弦\",\"key\":\"a1\"},{\"name\":\"四弦\",\"key\":\"d1\"}]},\n" +
                "{\"name\":\"♯C-♯G-♯D-♯A\",\"keys\":[{\"name\":\"一弦\",\"key\":\"♯a2\"},{\"name\":\"二弦\",\"key\":\"♯d2\"},{\"name\":\"三弦\",\"key\":\"♯g1\"},{\"name\":\"四弦\",\"key\":\"♯c1\"}]},\n" +
                "{\"name\":\"C-G-D-A\",\"keys\":[{\"name\":\"一弦\",\"key\":\"a2\"},{\"name\":\"二弦\",\"key\":\"d2\"},{\"name\":\"三弦\",\"key\":\"g1\"},{\"name\":\"四弦\",\"key\":\"c1\"}]},\n" +
                "{\"name\":\"B-♯F-♯C-♯G\",\"keys\":[{\"name\":\"一弦\",\"key\":\"♯g2\"},{\"name\":\"二弦\",\"key\":\"♯c2\"},{\"name\":\"三弦\",\"key\":\"♯f1\"},{\"name\":\"四弦\",\"key\":\"b\"}]},\n" +
                "{\"name\":\"♯A-F-C-G\",\"keys\":[{\"name\":\"一弦\",\"key\":\"g2\"},{\"name\":\"二弦\",\"key\":\"c2\"},{\"name\":\"三弦\",\"key\":\"f1\"},{\"name\":\"四弦\",\"key\":\"♯a\"}]},\n" +
                "{\"name\":\"A-E-B-♯F\",\"keys\":[{\"name\":\"一弦\",\"key\":\"♯f2\"},{\"name\":\"二弦\",\"key\":\"b1\"},{\"name\":\"三弦\",\"key\":\"e1\"},{\"name\":\"四弦\",\"key\":\"a\"}]},\n" +
                "{\"name\":\"♯G-♯D-♯A-F\",\"keys\":[{\"name\":\"一弦\",\"key\":\"f2\"},{\"name\":\"二弦\",\"key\":\"♯a1\"},{\"name\":\"三弦\",\"key\":\"♯d1\"},{\"name\":\"四弦\",\"key\":\"♯g\"}]},\n" +
                "{\"name\":\"♯F-♯C-♯G-♯D\",\"keys\":[{\"name\":\"一弦\",\"key\":\"♯d2\"},{\"name\":\"二弦\",\"key\":\"♯g1\"},{\"name\":\"三弦\",\"key\":\"♯c1\"},{\"name\":\"四弦\",\"key\":\"♯f\"}]},\n" +
                "{\"name\":\"F-C-G-D\",\"keys\":[{\"name\":\"一弦\",\"key\":\"d2\"},{\"name\":\"二弦\",\"key\":\"g1\"},{\"name\":\"三弦\",\"key\":\"c1\"},{\"name\":\"四弦\",\"key\":\"f\"}]},\n" +
                "{\"name\":\"E-B-♯F-♯C\",\"keys\":[{\"name\":\"一弦\",\"key\":\"♯c2\"},{\"name\":\"二弦\",\"key\":\"♯f1\"},{\"name\":\"三弦\",\"key\":\"b\"},{\"name\":\"四弦\",\"key\":\"e\"}]},\n" +
                "{\"name\":\"♯D-♯A-F-C\",\"keys\":[{\"name\":\"一弦\",\"key\":\"c2\"},{\"name\":\"二弦\",\"key\":\"f1\"},{\"name\":\"三弦\",\"key\":\"♯a\"},{\"name\":\"四弦\",\"key\":\"♯d\"}]},\n" +
                "{\"name\":\"D3-A-E-B\",\"keys\":[{\"name\":\"一弦\",\"key\":\"b1\"},{\"name\":\"二弦\",\"key\":\"e1\"},{\"name\":\"三弦\",\"key\":\"a\"},{\"name\":\"四弦\",\"key\":\"d\"}]},\n" +
                "{\"name\":\"♯C3-♯G-♯D-♯A\",\"keys\":[{\"name\":\"一弦\",\"key\":\"♯a1\"},{\"name\":\"二弦\",\"key\":\"♯d1\"},{\"name\":\"三弦\",\"key\":\"♯g\"},{\"name\":\"四弦\",\"key\":\"♯c\"}]},\n" +
                "{\"name\":\"C3-G-D-A\",\"keys\":[{\"name\":\"一弦\",\"key\":\"a1\"},{\"name\":\"二弦\",\"key\":\"d1\"},{\"name\":\"三弦\",\"key\":\"g\"},{\"name\":\"四弦\",\"key\":\"c\"}]}],\"name\":\"小提琴\"}}";
        return json;
    }
}
