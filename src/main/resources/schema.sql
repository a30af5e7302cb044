CREATE TABLE IF NOT EXISTS links (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    domain VARCHAR(255),
    path VARCHAR(2048),
    type VARCHAR(32),
    html LONGTEXT,
    data LONGTEXT,
    redirect VARCHAR(2048),
    updated DATETIME(6),
    assigned DATETIME(6),
    assigned_to VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS agent_html_logs (
    ip VARCHAR(255) NOT NULL,
    assigned DATETIME(6) NOT NULL,
    host VARCHAR(255),
    link BIGINT,
    path VARCHAR(2048),
    type VARCHAR(32),
    processed DATETIME(6),
    PRIMARY KEY (ip, assigned)
);
