/*
 * Writes Link rows to a CSV writer with Apache Commons CSV. createCsvFile prints one fixed record
 * per link: an https URL built from domain and path, the raw data, and the update time in ISO
 * format. buildCsvFile treats each field as a JsonPath expression, prints a header row, then one
 * record per link, with each column read from the link's data JSON through getObjectsFieldVal. IO
 * errors are logged and rethrown. The printer is never flushed or closed here.
 */
package com.example.agent.leroymerlin.service;

import com.example.agent.leroymerlin.beans.Link;
import com.google.gson.Gson;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;
import java.io.Writer;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class CsvFileGenerator {

	private static final Logger log = LoggerFactory.getLogger(CsvFileGenerator.class);

	private final Gson gson;

	public void createCsvFile(List<Link> links, Writer writer) throws IOException {

		try {
			CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT);
			for (Link link : links) {
				printer.printRecord(
					"https://" + link.getDomain() + link.getPath(),
					link.getData(),
					link.getUpdated().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
				);
			}
		} catch (IOException e) {
			// The message is logged and the error passed on, so the caller knows the CSV came out
			// incomplete.
			log.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Angle brackets in fields become square brackets, so "$.items<0>" reads as "$.items[0]".
	 * Headers are the converted paths with the first letter capitalized, so "name" becomes "Name".
	 */
	public void buildCsvFile(List<String> fields, List<Link> links, Writer writer) throws IOException {
		List<String> heads;

		try {
			CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT);

			fields = fields.stream()
				.map(row ->
					row.replace("<", "[").replace(">", "]")
				)
				.collect(Collectors.toList());

			heads = new ArrayList<>();

			for (String path : fields) {
				heads.add(StringUtils.capitalize(path));
			}
			printer.printRecord(heads);

			for (Link link : links) {
				List<String> columns = new ArrayList<>();

				// Each field parses the link's JSON again, and a null result prints as "null".
				for (String path : fields) {
					columns.add(String.valueOf(getObjectsFieldVal(path, link.getData())));
				}
				printer.printRecord(columns);
			}

		} catch (IOException e) {
			log.error(e.getMessage());
			throw e;
		}

	}

	/**
	 * A list result is joined with commas, so ["a","b"] becomes a,b. A path missing from the JSON
	 * yields "-".
	 */
	public Object getObjectsFieldVal(String path, String json) {
		DocumentContext jsonContext = JsonPath.parse(json);

		try {
			Object out = jsonContext.read(path);
			if (out instanceof Collection) {
				return Strings.join((Collection<?>) out, ',');
			}
			return out;
		} catch (PathNotFoundException ignore) {
			return "-";
		}
	}

}
