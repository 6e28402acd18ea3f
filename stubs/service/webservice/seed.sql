-- Data of the back-end service stand-in (ServiceStandIn). Times are set relative to the moment
-- the server starts: TODAY is the start of the current day, NOW the current time.
CREATE TABLE users (user_name VARCHAR PRIMARY KEY, password VARCHAR, imei VARCHAR,
    account_id VARCHAR, branch_code VARCHAR);
CREATE TABLE customers (account_no VARCHAR PRIMARY KEY, name VARCHAR, address VARCHAR, phone VARCHAR);
CREATE TABLE tickets (ticket_no VARCHAR PRIMARY KEY, branch_code VARCHAR, account_id VARCHAR,
    customer VARCHAR, cx_ip VARCHAR, symptom VARCHAR, fx_name VARCHAR, gart BOOLEAN,
    category VARCHAR, status VARCHAR, opened_at TIMESTAMP, closed_at TIMESTAMP,
    reopened_at TIMESTAMP, etr TIMESTAMP, voc VARCHAR, resolution_code VARCHAR,
    closure_remarks VARCHAR, materials VARCHAR, latitude VARCHAR, longitude VARCHAR,
    is_customer_location VARCHAR, is_cx_location VARCHAR);
CREATE TABLE remarks (id IDENTITY, ticket_no VARCHAR, added_at TIMESTAMP, remark VARCHAR);
CREATE TABLE resolutions (symptom VARCHAR, resolution VARCHAR, code VARCHAR);
CREATE TABLE etr_reasons (symptom VARCHAR, reason VARCHAR, code VARCHAR);
CREATE TABLE materials (branch_code VARCHAR, name VARCHAR);
CREATE TABLE devices (ip VARCHAR PRIMARY KEY, branch_code VARCHAR, kind VARCHAR, reachable BOOLEAN);
CREATE TABLE device_ports (ip VARCHAR, port VARCHAR, status VARCHAR, fiber_power VARCHAR, splicing VARCHAR);

INSERT INTO users VALUES
    ('eng1', 'pass1', NULL, 'ACC100', 'B01'),
    ('eng2', 'pass2', '356938035643809', 'ACC200', 'B02');

INSERT INTO customers VALUES
    ('C1001', 'Asha Rao', '12 Lake Road', '5550101'),
    ('C1002', 'Vikram Nair', '4 Hill Street', '5550102'),
    ('C1003', 'Meera Iyer', '9 Market Lane', '5550103'),
    ('C2001', 'Ravi Menon', '1 Station Road', '5550201');

SET @NOW = LOCALTIMESTAMP;
SET @TODAY = CAST(CURRENT_DATE AS TIMESTAMP);

INSERT INTO tickets (ticket_no, branch_code, account_id, customer, cx_ip, symptom, fx_name, gart,
    category, status, opened_at, closed_at, reopened_at, etr, voc) VALUES
    ('T1001', 'B01', 'ACC100', 'C1001', '192.0.2.21', 'Slow Internet', 'FX-NORTH', TRUE,
     'CLUB_CREDENCE', 'OPEN', DATEADD('HOUR', -26, @NOW), NULL, NULL, NULL, 'Speed drops every evening'),
    ('T1002', 'B01', 'ACC100', 'C1002', NULL, 'No Dial Tone', 'FX-NORTH', TRUE,
     'CLUB_CREDENCE', 'OPEN', @TODAY, NULL, NULL, NULL, 'Phone dead since morning'),
    ('T1003', 'B01', 'ACC100', 'C1001', '192.0.2.22', 'Link Down', 'FX-SOUTH', FALSE,
     'P1', 'OPEN', DATEADD('HOUR', -30, @NOW), NULL, NULL, DATEADD('DAY', 1, @NOW), 'No link at the office'),
    ('T1004', 'B01', 'ACC100', 'C1003', '192.0.2.23', 'Slow Internet', 'FX-SOUTH', FALSE,
     'P1', 'OPEN', @TODAY, NULL, NULL, DATEADD('HOUR', 2, @NOW), 'Videos keep buffering'),
    ('T1005', 'B01', 'ACC100', 'C1002', '192.0.2.21', 'Link Down', 'FX-NORTH', TRUE,
     'CX_DOWN', 'OPEN', DATEADD('HOUR', -50, @NOW), NULL, @TODAY, DATEADD('HOUR', -1, @NOW), 'Link down again'),
    ('T1006', 'B01', 'ACC100', 'C1003', '192.0.2.22', 'No Dial Tone', 'FX-SOUTH', FALSE,
     'CX_DOWN', 'OPEN', DATEADD('HOUR', -72, @NOW), NULL, @TODAY, DATEADD('HOUR', -3, @NOW), 'Line is silent'),
    ('T1007', 'B01', 'ACC100', 'C1001', '192.0.2.21', 'Slow Internet', 'FX-NORTH', TRUE,
     NULL, 'CLOSED', DATEADD('HOUR', -48, @NOW), @TODAY, NULL, NULL, 'Slow browsing'),
    ('T1008', 'B01', 'ACC100', 'C1002', '192.0.2.22', 'No Dial Tone', 'FX-SOUTH', FALSE,
     NULL, 'CLOSED', DATEADD('DAY', -40, @NOW), @TODAY, DATE_TRUNC('MONTH', @NOW), NULL, 'Crackling line'),
    ('T2001', 'B02', 'ACC200', 'C2001', '192.0.2.31', 'Link Down', 'FX-EAST', FALSE,
     NULL, 'OPEN', DATEADD('HOUR', -5, @NOW), NULL, NULL, NULL, 'No service');

INSERT INTO remarks (ticket_no, added_at, remark) VALUES
    ('T1001', DATEADD('HOUR', -25, @NOW), 'Customer called twice'),
    ('T1001', DATEADD('HOUR', -20, @NOW), 'Line test passed at exchange'),
    ('T1003', DATEADD('HOUR', -29, @NOW), 'Fiber team informed');

INSERT INTO resolutions VALUES
    ('Slow Internet', 'Speed profile corrected', 'R01'),
    ('Slow Internet', 'Router replaced', 'R02'),
    ('No Dial Tone', 'Drop wire replaced', 'R03'),
    ('No Dial Tone', 'Jumper reset', 'R04'),
    ('Link Down', 'Fiber spliced', 'R05'),
    ('Link Down', 'Port reset', 'R06');

INSERT INTO etr_reasons VALUES
    ('Slow Internet', 'Awaiting router', 'C01'),
    ('Slow Internet', 'Core network issue', 'C02'),
    ('No Dial Tone', 'Cable cut', 'C03'),
    ('No Dial Tone', 'Customer not available', 'C04'),
    ('Link Down', 'Fiber cut', 'C05'),
    ('Link Down', 'Awaiting splicing team', 'C06');

INSERT INTO materials VALUES
    ('B01', 'Drop wire'), ('B01', 'Fiber patch cord'), ('B01', 'Router'), ('B02', 'Connector');

INSERT INTO devices VALUES
    ('192.0.2.10', 'B01', 'FX', TRUE),
    ('192.0.2.11', 'B01', 'FX', FALSE),
    ('192.0.2.21', 'B01', 'CX', TRUE),
    ('192.0.2.22', 'B01', 'CX', TRUE),
    ('192.0.2.23', 'B01', 'CX', FALSE),
    ('192.0.2.31', 'B02', 'CX', TRUE);

INSERT INTO device_ports VALUES
    ('192.0.2.10', '1', 'UP', '-18.5', 'OK'),
    ('192.0.2.10', '2', 'FREE', NULL, 'NOT SPLICED'),
    ('192.0.2.10', '3', 'FREE', NULL, 'OK'),
    ('192.0.2.21', '1', 'UP', '-20.1', 'OK'),
    ('192.0.2.21', '2', 'DOWN', '-32.0', 'FAULTY'),
    ('192.0.2.21', '3', 'FREE', NULL, 'OK'),
    ('192.0.2.22', '1', 'UP', '-19.4', 'OK');
