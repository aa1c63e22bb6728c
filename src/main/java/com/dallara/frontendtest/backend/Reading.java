package com.dallara.frontendtest.backend;

import java.time.LocalDateTime;
import java.util.Random;
import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * A sensor reading: one minute's two values, with a unique id.
 */
public class Reading {

    private static final Random RANDOM = new Random();

    private String id;

    /**
     * written as an ISO local date-time string, the form that start and end are parsed in
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private LocalDateTime timestamp;

    private double value1;

    private double value2;

    /**
     * Constructor used by Jackson to read a reading from a request body.
     */
    public Reading() {
    }

    /**
     * Generates the reading of the specified minute, with a new id and two sensor values.
     *
     * @param timestamp the reading timestamp
     */
    public Reading(LocalDateTime timestamp) {
        this.id = UUID.randomUUID().toString();
        this.timestamp = timestamp;
        this.value1 = RANDOM.nextDouble() * 100;
        this.value2 = RANDOM.nextDouble() * 100;
    }

    public String getId() {
        return id;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public double getValue1() {
        return value1;
    }

    public void setValue1(double value1) {
        this.value1 = value1;
    }

    public double getValue2() {
        return value2;
    }

    public void setValue2(double value2) {
        this.value2 = value2;
    }
}
