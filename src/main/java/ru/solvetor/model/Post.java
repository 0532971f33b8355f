/*
 * Gson-mapped model of one blog post. Gson fills each field from the JSON key named in its
 * annotation, and the getters expose those values read-only. Dates are parsed with whatever date
 * format the Gson instance was built with.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class Post {
    @SerializedName("id")
    private int id;

    @SerializedName("type")
    private String type;

    @SerializedName("slug")
    private String slug;

    @SerializedName("url")
    private String url;

    @SerializedName("title")
    private String title;

    /**
     * Plain-text title. NotificationService uses it for the inbox lines of its notification.
     */
    @SerializedName("title_plain")
    private String titlePlain;

    @SerializedName("content")
    private String content;

    @SerializedName("excerpt")
    private String excerpt;

    /**
     * Parsed by the Gson date format. NotificationService builds its Gson with "yyyy-MM-dd
     * HH:mm:ss".
     */
    @SerializedName("date")
    private Date date;

    @SerializedName("modified")
    private Date modified;

    @SerializedName("author")
    private PostAuthor author;

    @SerializedName("comments")
    private List<PostComment> comments;

    @SerializedName("categories")
    private List<PostCategory> categories;

    /**
     * Has no getter of its own and is read only through getImage.
     */
    @SerializedName("attachments")
    private List<Attachment> attachments;

    public int getId() {
        return id;
    }
    
    public String getType() {
        return type;
    }
    
    public String getSlug() {
        return slug;
    }
    
    public String getUrl() {
        return url;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getTitlePlain() {
        return titlePlain;
    }
    
    public String getContent() {
        return content;
    }
    
    public String getExcerpt() {
        return excerpt;
    }
    
    public Date getDate() {
        return date;
    }
    
    public Date getModified() {
        return modified;
    }
    
    public PostAuthor getAuthor() {
        return author;
    }

    public List<PostComment> getComments() {
        return comments;
    }

    public List<PostCategory> getCategories() {
        return categories;
    }

    /**
     * Returns the URL of the first attachment, or null when the key was absent (null list) or the
     * list is empty.
     */
    public String getImage() {
        if (attachments != null && attachments.size() > 0) {
            return attachments.get(0).getUrl();
        }

        return null;
    }
}
