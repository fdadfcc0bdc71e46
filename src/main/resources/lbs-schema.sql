-- The user store that webservices.DatabaseConnection reads and writes
CREATE DATABASE IF NOT EXISTS lbs;
USE lbs;
CREATE TABLE IF NOT EXISTS users (
	userId INT PRIMARY KEY,
	name VARCHAR(255),
	profile TEXT
);
