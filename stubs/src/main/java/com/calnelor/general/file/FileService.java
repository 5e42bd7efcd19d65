// Stand-in for the maker's file service client: uploads files to, and asks URLs of, the file server at file.service.url.
package com.calnelor.general.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Component
public class FileService {

    private final RestTemplate restTemplate = new RestTemplate();
    private final String fileServiceUrl;

    public FileService(@Value("${file.service.url:http://127.0.0.1:18085}") final String fileServiceUrl) {
        this.fileServiceUrl = fileServiceUrl;
    }

    /**
     * POSTs the file multipart ({@code file}, {@code tenantId}, {@code userId}) to {@code {url}/files}; answers the {@code id} of the JSON reply.
     */
    public Long uploadFile(Long tenantId, Long userId, InputStream inputStream, String fileName) {
        byte[] bytes;
        try {
            bytes = inputStream.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("file", new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        parts.add("tenantId", String.valueOf(tenantId));
        parts.add("userId", String.valueOf(userId));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        Map<?, ?> answer = restTemplate.postForObject(fileServiceUrl + "/files", new HttpEntity<>(parts, headers), Map.class);
        if (null == answer || null == answer.get("id")) {
            throw new IllegalStateException("file service answered no id: " + answer);
        }
        Long fileId = Long.valueOf(String.valueOf(answer.get("id")));
        log.info("uploaded {} ({} bytes) as file {}", fileName, bytes.length, fileId);
        return fileId;
    }

    /**
     * GETs {@code {url}/files/{fileId}/info}; answers the {@code url} of the JSON reply, where the server serves the file.
     */
    public String getFileUrl(Long tenantId, Long userId, Long fileId) {
        Map<?, ?> answer = restTemplate.getForObject(fileServiceUrl + "/files/{id}/info?tenantId={tenantId}&userId={userId}",
                Map.class, fileId, tenantId, userId);
        if (null == answer || null == answer.get("url")) {
            throw new IllegalStateException("file service answered no url for file " + fileId + ": " + answer);
        }
        return String.valueOf(answer.get("url"));
    }
}
