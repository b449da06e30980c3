package com.evlevex.agent.model;

/**
 * Two image size choices, named by pixel width by height.
 */
public enum ImageSize {
    IMAGE_SIZE_2048x1024,
    IMAGE_SIZE_5376x2688;
}
