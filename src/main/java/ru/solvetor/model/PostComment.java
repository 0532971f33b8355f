package ru.solvetor.model;

/**
 * One comment of a post. Only the count of a post's comments is shown, so no field is read.
 */
public class PostComment {
}
