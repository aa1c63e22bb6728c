package com.dallara.frontendtest.backend;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/reading")
public class ReadingResource {

    private static Logger LOG = Logger.getLogger(ReadingResource.class.getName());

    /**
     * This is static so all requests share one data set, built once when the class is loaded.
     */
    private static final Model model = new Model();

    /**
     * Finds and returns a list of readings that matches the specified request.
     *
     * @param startTimestampParam the start timestamp, or null if not provided
     * @param endTimestampParam the end timestamp, or null if not provided
     * @param offsetParam the offset, or null if not provided
     * @param limitParam the limit, or null if not provided
     * @return a 200 response wrapping the matching list, or 400 (BAD REQUEST)
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getReadings(@QueryParam("start") String startTimestampParam,
                               @QueryParam("end") String endTimestampParam,
                               @QueryParam("offset") String offsetParam,
                               @QueryParam("limit") String limitParam
                               ) {
        LocalDateTime startTimestamp = null, endTimestamp = null;
        Integer limit = null, offset = null;
        try {
            if (startTimestampParam != null) {
                startTimestamp = LocalDateTime.parse(startTimestampParam);
            }
            if (endTimestampParam != null) {
                endTimestamp = LocalDateTime.parse(endTimestampParam);
            }
            if (limitParam != null) {
                limit = Integer.parseInt(limitParam);
            }
            if (offsetParam != null) {
                offset = Integer.parseInt(offsetParam);
            }
        } catch (NumberFormatException | DateTimeParseException e) {
            LOG.warning(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
        List<Reading> result = model.getReadingsBetween(startTimestamp, endTimestamp);
        // Offset is clamped to the range 0 to size, so subList never throws.
        int fromIndex = offset == null ? 0 : offset;
        if (fromIndex < 0) {
            fromIndex = 0;
        }
        if (fromIndex > result.size()) {
            fromIndex = result.size();
        }
        // Example: with 100 results, offset 95 and limit 10 give indexes 95 to 100, which is 5
        // items.
        int toIndex = limit == null ? result.size() : fromIndex + limit;
        if (toIndex > result.size()) {
            toIndex = result.size();
        }
        // A negative limit makes toIndex smaller than fromIndex. This clamp turns it into an empty
        // page.
        if (toIndex < fromIndex) {
            toIndex = fromIndex;
        }

        // X-Total-Count is the size of the whole time-filtered range before paging.
        return Response.ok().header("X-Total-Count", result.size())
                .entity(result.subList(fromIndex, toIndex)).build();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateReading(Reading reading) {
        try {
            // An unknown id throws in the model and is reported as 400 with its message.
            model.updateReading(reading);
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
        return Response.ok().build();
    }
}
