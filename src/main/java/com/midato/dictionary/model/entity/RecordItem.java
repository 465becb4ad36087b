package com.midato.dictionary.model.entity;

import java.util.List;

/**
 * A saved Jizi record. fastjson fills it from record_list entries (id, thumbnail); Shang and
 * Hengpi are the body columns and the inscription glyphs of record_info's shangArray and
 * hengpiArray.
 */
public class RecordItem {
    private Integer id;
    private String thumbnail;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * One body column.
     */
    public static class Shang {
        private List<Sc> sc;

        public Shang() {
        }

        public List<Sc> getSc() {
            return sc;
        }

        public void setSc(List<Sc> sc) {
            this.sc = sc;
        }

        /**
         * One glyph of a column: the character, its image and the gd value.
         */
        public static class Sc {
            private String text;
            private String src;
            private Integer gd;

            public Sc() {
            }

            public String getText() {
                return text;
            }

            public void setText(String text) {
                this.text = text;
            }

            public String getSrc() {
                return src;
            }

            public void setSrc(String src) {
                this.src = src;
            }

            public Integer getGd() {
                return gd;
            }

            public void setGd(Integer gd) {
                this.gd = gd;
            }
        }
    }

    /**
     * One inscription glyph: the same fields as a column glyph.
     */
    public static class Hengpi extends Shang.Sc {
    }
}
